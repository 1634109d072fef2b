/*
 * Asks for a job instance to be killed through /openapi/v1/instance/kill. The job id and the
 * instance id are both marked @NotNull and stay null until their setters store each value in the
 * field and in the inherited parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.KillInstanceResponse;

public class KillInstanceRequest extends BaseRequest<KillInstanceResponse> {
    @NotNull(message = "jobId can not be null")
    private Long jobId;
    @NotNull(message = "instanceId can not be null")
    private Long instanceId;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    public Long getInstanceId() {
        return instanceId;
    }

    /**
     * The map key is instanceId, not the jobInstanceId key that GetJobInstanceRequest uses.
     */
    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
        super.getParameterMap().put("instanceId", instanceId);
    }

    @Override
    public Class<KillInstanceResponse> getResponseClass() {
        return KillInstanceResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/instance/kill";
    }
}
