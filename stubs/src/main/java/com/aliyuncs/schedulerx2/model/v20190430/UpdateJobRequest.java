/*
 * Stand-in for the maker's OpenAPI model UpdateJobRequest (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient sends it to the console stand-in.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

import com.aliyuncs.AcsRequest;

public class UpdateJobRequest extends AcsRequest<UpdateJobResponse> {

    public UpdateJobRequest() {
        super("schedulerx2", "UpdateJob");
    }

    public void setNamespace(String namespace) {
        putQueryParameter("Namespace", namespace);
    }

    public void setGroupId(String groupId) {
        putQueryParameter("GroupId", groupId);
    }

    public void setJobId(Long jobId) {
        putQueryParameter("JobId", jobId);
    }

    public void setName(String name) {
        putQueryParameter("Name", name);
    }

    public void setDescription(String description) {
        putQueryParameter("Description", description);
    }

    public void setClassName(String className) {
        putQueryParameter("ClassName", className);
    }

    public void setContent(String content) {
        putQueryParameter("Content", content);
    }

    public void setExecuteMode(String executeMode) {
        putQueryParameter("ExecuteMode", executeMode);
    }

    public void setParameters(String parameters) {
        putQueryParameter("Parameters", parameters);
    }

    public void setTimeType(Integer timeType) {
        putQueryParameter("TimeType", timeType);
    }

    public void setTimeExpression(String timeExpression) {
        putQueryParameter("TimeExpression", timeExpression);
    }

    public void setTimeoutEnable(Boolean timeoutEnable) {
        putQueryParameter("TimeoutEnable", timeoutEnable);
    }

    public void setTimeoutKillEnable(Boolean timeoutKillEnable) {
        putQueryParameter("TimeoutKillEnable", timeoutKillEnable);
    }

    public void setTimeout(Long timeout) {
        putQueryParameter("Timeout", timeout);
    }

    public void setSendChannel(String sendChannel) {
        putQueryParameter("SendChannel", sendChannel);
    }

    public void setFailEnable(Boolean failEnable) {
        putQueryParameter("FailEnable", failEnable);
    }

    public void setMaxAttempt(Integer maxAttempt) {
        putQueryParameter("MaxAttempt", maxAttempt);
    }

    public void setAttemptInterval(Integer attemptInterval) {
        putQueryParameter("AttemptInterval", attemptInterval);
    }

    @Override
    public Class<UpdateJobResponse> getResponseClass() {
        return UpdateJobResponse.class;
    }
}
