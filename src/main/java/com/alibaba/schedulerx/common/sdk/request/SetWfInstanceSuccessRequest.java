/*
 * Marks a workflow instance as successful by POSTing to "/openapi/v1/wfInstance/setSuccess", with
 * server path "/v1/wf_instance/setSuccess", and decodes the reply as SetWfInstanceSuccessResponse.
 * Only the workflow id carries NotNull. id and wfInstanceId are two separate optional fields, each
 * sent under its own key.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.SetWfInstanceSuccessResponse;

public class SetWfInstanceSuccessRequest extends BaseRequest<SetWfInstanceSuccessResponse> {

	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	private Long id;

	private Long wfInstanceId;

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
		super.getParameterMap().put("workflowId", workflowId);
	}

	public Long getId() {
		return id;
	}

	/**
	 * The value goes into the map under "id", separate from the "wfInstanceId" entry; setting one
	 * does not touch the other, and both take boxed Longs, so null passes through.
	 */
	public void setId(Long id) {
		this.id = id;
		super.getParameterMap().put("id", id);
	}


	public Long getWfInstanceId() {
		return wfInstanceId;
	}

	public void setWfInstanceId(Long wfInstanceId) {
		this.wfInstanceId = wfInstanceId;
		super.getParameterMap().put("wfInstanceId", wfInstanceId);
	}

	@Override
	public Class<SetWfInstanceSuccessResponse> getResponseClass() {
		return SetWfInstanceSuccessResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/setSuccess";
	}

	@Override
	public String getServerUrlPath() {
		return "/v1/wf_instance/setSuccess";
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
