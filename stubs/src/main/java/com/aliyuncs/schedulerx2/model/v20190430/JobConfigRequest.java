/*
 * Part of the stand-in for the maker's OpenAPI models (com.aliyuncs.schedulerx2.model.v20190430):
 * the job settings that CreateJobRequest and UpdateJobRequest both carry, only those the program
 * sets.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

import com.aliyuncs.AcsRequest;
import com.aliyuncs.AcsResponse;

abstract class JobConfigRequest<T extends AcsResponse> extends AcsRequest<T> {

    JobConfigRequest(String actionName) {
        super("schedulerx2", actionName);
    }

    /**
     * These setters keep no field and have no getter, and a null clears an earlier value, where
     * the library's setters skip a null.
     */
    public void setNamespace(String namespace) {
        putQueryParameter("Namespace", namespace);
    }

    public void setGroupId(String groupId) {
        putQueryParameter("GroupId", groupId);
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
}
