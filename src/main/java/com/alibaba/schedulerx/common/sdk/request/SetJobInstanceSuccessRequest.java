/*
 * Marks a job instance as successful through a POST to "/openapi/v1/instance/setSuccess", with
 * server path "/v1/instance/setSuccess", and reads the reply as SetJobInstanceSuccessResponse. The
 * job id and the id both carry NotNull. They go into the parameter map under "jobId" and "id".
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.SetJobInstanceSuccessResponse;

public class SetJobInstanceSuccessRequest extends BaseRequest<SetJobInstanceSuccessResponse> {

	@NotNull(message = "jobId can not be null")
	private Long jobId;

	@NotNull(message = "id can not be null")
	private Long id;

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
		super.getParameterMap().put("jobId", jobId);
	}

	public Long getId() {
		return id;
	}

	/**
	 * The parameter is a primitive long, so a null Long argument throws on unboxing before the
	 * field or the map changes.
	 */
	public void setId(long id) {
		this.id = id;
		super.getParameterMap().put("id", id);
	}

	@Override
	public Class<SetJobInstanceSuccessResponse> getResponseClass() {
		return SetJobInstanceSuccessResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/instance/setSuccess";
	}

	@Override
	public String getServerUrlPath() {
		return "/v1/instance/setSuccess";
	}

	@Override
	public String getHttpMethod() {
		return "POST";
	}
}
