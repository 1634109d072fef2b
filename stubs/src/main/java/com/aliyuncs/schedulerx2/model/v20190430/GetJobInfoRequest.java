/*
 * Stand-in for the maker's OpenAPI model GetJobInfoRequest (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient sends it to the console stand-in.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

import com.aliyuncs.AcsRequest;

public class GetJobInfoRequest extends AcsRequest<GetJobInfoResponse> {

    public GetJobInfoRequest() {
        super("schedulerx2", "GetJobInfo");
    }

    public void setNamespace(String namespace) {
        putQueryParameter("Namespace", namespace);
    }

    public void setGroupId(String groupId) {
        putQueryParameter("GroupId", groupId);
    }

    /**
     * 0 looks the job up by its name.
     */
    public void setJobId(Long jobId) {
        putQueryParameter("JobId", jobId);
    }

    public void setJobName(String jobName) {
        putQueryParameter("JobName", jobName);
    }

    @Override
    public Class<GetJobInfoResponse> getResponseClass() {
        return GetJobInfoResponse.class;
    }
}
