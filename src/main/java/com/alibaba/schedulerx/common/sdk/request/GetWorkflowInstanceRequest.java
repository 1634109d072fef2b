/*
 * Fetches one workflow instance from "/openapi/v1/wfInstance/get" as a
 * GetWorkflowInstanceResponse. The instance is identified by both a workflow id and an instance
 * id; each is marked NotNull, and its setter copies it into the parameter map under the field
 * name.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.GetWorkflowInstanceResponse;

public class GetWorkflowInstanceRequest extends BaseRequest<GetWorkflowInstanceResponse> {

	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	@NotNull(message = "wfInstanceId can not be null")
	private Long wfInstanceId;

	@Override
	public Class<GetWorkflowInstanceResponse> getResponseClass() {
		return GetWorkflowInstanceResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/get";
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(long workflowId) {
		this.workflowId = workflowId;
		super.getParameterMap().put("workflowId", workflowId);
	}

	public Long getWfInstanceId() {
		return wfInstanceId;
	}

	/**
	 * Like setWorkflowId, this takes a primitive long, so a null Long argument throws on unboxing
	 * and leaves both the field and the map unchanged.
	 */
	public void setWfInstanceId(long wfInstanceId) {
		this.wfInstanceId = wfInstanceId;
		super.getParameterMap().put("wfInstanceId", wfInstanceId);
	}

}
