/*
 * Retries a workflow instance by POSTing to "/openapi/v1/wfInstance/retry", with server path
 * "/v1/wf_instance/retry", and decodes the reply as RetryWfInstanceResponse. The workflow id and
 * instance id are both NotNull, and each setter mirrors its value into the parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.RetryWfInstanceResponse;

public class RetryWfInstanceRequest extends BaseRequest<RetryWfInstanceResponse> {

	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	@NotNull(message = "wfInstanceId can not be null")
	private Long wfInstanceId;

	public Long getWorkflowId() {
		return workflowId;
	}

	/**
	 * This setter takes a boxed Long, unlike the get-style requests, so a null argument is
	 * accepted and stored in both the field and the map.
	 */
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

	@Override
	public Class<RetryWfInstanceResponse> getResponseClass() {
		return RetryWfInstanceResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/retry";
	}

	@Override
	public String getServerUrlPath() {
		return "/v1/wf_instance/retry";
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
