/*
 * Lists the instances of one workflow via "/openapi/v1/wfInstance/list" and decodes the reply to
 * GetWorkflowInstanceListResponse. The workflow id is annotated NotNull, and its setter mirrors it
 * into the parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.GetWorkflowInstanceListResponse;

public class GetWorkflowInstanceListRequest extends BaseRequest<GetWorkflowInstanceListResponse> {


	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	public Long getWorkflowId() {
		return workflowId;
	}

	/**
	 * The parameter is a primitive long, so passing a null Long throws a NullPointerException
	 * during unboxing, before anything is stored.
	 */
	public void setWorkflowId(long workflowId) {
		this.workflowId = workflowId;
		super.getParameterMap().put("workflowId", workflowId);
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/list";
	}

    @Override
    public Class<GetWorkflowInstanceListResponse> getResponseClass() {
        return GetWorkflowInstanceListResponse.class;
    }
}
