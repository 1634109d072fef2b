/*
 * Stops a workflow instance by POSTing to "/openapi/v1/wfInstance/stop", with server path
 * "/v1/wf_instance/stop", and types the reply as StopWfInstanceResponse. The workflow id and
 * instance id are both NotNull. Each setter writes the field and then puts the same value into the
 * parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.StopWfInstanceResponse;

public class StopWfInstanceRequest extends BaseRequest<StopWfInstanceResponse> {

	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	@NotNull(message = "wfInstanceId can not be null")
	private Long wfInstanceId;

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

	/**
	 * The parameter is a boxed Long, so a null argument is stored in the field and the map as is,
	 * and the annotation alone does not stop it here.
	 */
	public void setWfInstanceId(Long wfInstanceId) {
		this.wfInstanceId = wfInstanceId;
		super.getParameterMap().put("wfInstanceId", wfInstanceId);
	}

	@Override
	public Class<StopWfInstanceResponse> getResponseClass() {
		return StopWfInstanceResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/stop";
	}

	@Override
    public String getServerUrlPath() {
    	return "/v1/wf_instance/stop";
    }

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
