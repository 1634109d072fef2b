/*
 * Request to cancel the skip of one node in a workflow instance, identified by workflow id,
 * workflow instance id and job instance id, plus an optional workflow app group id. It uses POST
 * and gives the server a path of its own that differs from the client OpenAPI path.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.CancelSkipWfInstanceNodeResponse;

public class CancelSkipWfInstanceNodeRequest extends BaseRequest<CancelSkipWfInstanceNodeResponse> {

    @NotNull(message = "workflowId can not be null")
    private Long workflowId;
    @NotNull(message = "wfInstanceId can not be null")
    private Long wfInstanceId;
    @NotNull(message = "jobInstanceId can not be null")
    private Long jobInstanceId;

    private Long wfAppGroupId;

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
        super.getParameterMap().put("workflowId", workflowId);
    }

    public Long getWfInstanceId() {
        return wfInstanceId;
    }

    public void setWfInstanceId(Long wfInstanceId) {
        this.wfInstanceId = wfInstanceId;
        super.getParameterMap().put("wfInstanceId", wfInstanceId);
    }

    public Long getJobInstanceId() {
        return jobInstanceId;
    }

    public void setJobInstanceId(Long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
        super.getParameterMap().put("jobInstanceId", jobInstanceId);
    }

    public Long getWfAppGroupId() {
        return wfAppGroupId;
    }

    public void setWfAppGroupId(Long wfAppGroupId) {
        this.wfAppGroupId = wfAppGroupId;
        super.getParameterMap().put("wfAppGroupId", wfAppGroupId);
    }

    @Override
    public Class<CancelSkipWfInstanceNodeResponse> getResponseClass() {
        return CancelSkipWfInstanceNodeResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/wfInstance/cancelSkip";
    }

    @Override
    public String getServerUrlPath() {
        // Returned instead of the base default, which would repeat getUrlPath.
        return "/v1/wf_instance/cancelSkip";
    }

    @Override
    public String getHttpMethod() {
        // Overrides the GET default from the base class.
        return "POST";
    }
}
