/*
 * Skips a node of a workflow instance by POSTing to "/openapi/v1/wfInstance/skip", with server
 * path "/v1/wf_instance/skip", and returns SkipWfInstanceNodeResponse. It carries a workflow id, a
 * workflow instance id and a job instance id. All three are NotNull, and each setter writes the
 * field and then mirrors the same value into the parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.SkipWfInstanceNodeResponse;

public class SkipWfInstanceNodeRequest extends BaseRequest<SkipWfInstanceNodeResponse> {

	@NotNull(message = "workflowId can not be null")
	private Long workflowId;

	@NotNull(message = "wfInstanceId can not be null")
	private Long wfInstanceId;

	@NotNull(message = "jobInstanceId can not be null")
	private Long jobInstanceId;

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

	/**
	 * The parameter is a boxed Long, so null passes through to both the field and the map. The
	 * three ids are stored independently, and nothing in this class checks that they match one
	 * another.
	 */
	public void setJobInstanceId(Long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
		super.getParameterMap().put("jobInstanceId", jobInstanceId);
	}

	@Override
	public Class<SkipWfInstanceNodeResponse> getResponseClass() {
		return SkipWfInstanceNodeResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/wfInstance/skip";
	}

    @Override
    public String getServerUrlPath() {
    	return "/v1/wf_instance/skip";
    }

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
