/*
 * Asks for a job instance to be retried through /openapi/v1/instance/retry, answered as
 * RetryInstanceResponse. It follows the same pattern as KillInstanceRequest: two @NotNull Long ids
 * that are null until set. Each setter boxes the long into the field and into the parameter map
 * under the keys jobId and instanceId.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.RetryInstanceResponse;

public class RetryJobInstanceRequest extends BaseRequest<RetryInstanceResponse> {
    @NotNull(message = "jobId can not be null")
    private Long jobId;
    @NotNull(message = "instanceId can not be null")
    private Long instanceId;

    public Long getJobId() {
        return jobId;
    }

    /**
     * Calling the setter again overwrites both the field and the jobId map entry, so the last
     * value set is the one held.
     */
    public void setJobId(long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    public Long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
        super.getParameterMap().put("instanceId", instanceId);
    }

    @Override
    public Class<RetryInstanceResponse> getResponseClass() {
        return RetryInstanceResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/instance/retry";
    }
}
