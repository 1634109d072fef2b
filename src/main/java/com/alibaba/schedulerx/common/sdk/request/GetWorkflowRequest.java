/*
 * Reads a single workflow definition from "/openapi/v1/workflow/get" as a GetWorkflowResponse. Its
 * only field is the NotNull workflow id, which a setter taking a primitive long mirrors into the
 * parameter map; a null Long argument therefore throws on unboxing.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.GetWorkflowResponse;

public class GetWorkflowRequest extends BaseRequest<GetWorkflowResponse> {


	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(long workflowId) {
		this.workflowId = workflowId;
		super.getParameterMap().put("workflowId", workflowId);
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/workflow/get";
	}

    @Override
    public Class<GetWorkflowResponse> getResponseClass() {
        return GetWorkflowResponse.class;
    }
}
