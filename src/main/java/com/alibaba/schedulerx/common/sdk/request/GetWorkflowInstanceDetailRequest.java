/*
 * Describes a request for the detail of one workflow instance, sent to the getInstanceDetail path
 * and answered with GetWorkflowInstanceDetailResponse. Both ids are @NotNull fields that start out
 * null. Each setter boxes its long argument into the field and puts it into the inherited
 * parameter map under the field's own name.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.GetWorkflowInstanceDetailResponse;

public class GetWorkflowInstanceDetailRequest extends BaseRequest<GetWorkflowInstanceDetailResponse> {
    @NotNull(message = "workflowId can not be null")
    private Long workflowId;
    @NotNull(message = "wfInstanceId can not be null")
    private Long wfInstanceId;

    public Long getWfInstanceId() {
        return wfInstanceId;
    }

    /**
     * Takes a primitive long, so once an id is set it cannot be cleared back to null.
     */
    public void setWfInstanceId(long wfInstanceId) {
        this.wfInstanceId = wfInstanceId;
        super.getParameterMap().put("wfInstanceId", wfInstanceId);
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
        super.getParameterMap().put("workflowId", workflowId);
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/workflow/getInstanceDetail";
    }

    @Override
    public Class<GetWorkflowInstanceDetailResponse> getResponseClass() {
        return GetWorkflowInstanceDetailResponse.class;
    }
}
