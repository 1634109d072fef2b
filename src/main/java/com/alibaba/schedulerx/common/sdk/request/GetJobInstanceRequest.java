/*
 * Builds a query for one job instance on the /openapi/v1/instance/get path, with
 * GetJobInstanceResponse as its response class. Each setter stores its value in a field and also
 * in the parameter map inherited from BaseRequest.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetJobInstanceResponse;

public class GetJobInstanceRequest extends BaseRequest<GetJobInstanceResponse> {
    /**
     * Reads as 0 until setJobId runs, but the parameter map holds no jobId entry before that call.
     */
    private long jobId = 0L;
    private Long jobInstanceId;

    @Override
    public Class<GetJobInstanceResponse> getResponseClass() {
        return GetJobInstanceResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/instance/get";
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    /**
     * Returns null until setJobInstanceId has been called.
     */
    public Long getJobInstanceId() {
        return jobInstanceId;
    }

    public void setJobInstanceId(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
        super.getParameterMap().put("jobInstanceId", jobInstanceId);
    }
}
