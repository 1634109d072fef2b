/*
 * Carries a request to sync jobs across namespaces: a target namespace, a target group id and a
 * JSON string of job ids, with the reply typed as SyncJobsCrossNamespaceResponse. Each setter
 * mirrors its value into the parameter map under the field name. The server path and HTTP method
 * are not overridden here.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.SyncJobsCrossNamespaceResponse;

public class SyncJobsCrossNamespaceRequest extends BaseRequest<SyncJobsCrossNamespaceResponse> {

	private String targetNamespace;
	private String targetGroupId;
	private String jobIdJson;
	
	public String getTargetNamespace() {
		return targetNamespace;
	}
	
	public void setTargetNamespace(String targetNamespace) {
		this.targetNamespace = targetNamespace;
		super.getParameterMap().put("targetNamespace", targetNamespace);
	}
	public String getJobIdJson() {
		return jobIdJson;
	}

	/**
	 * The job ids arrive already serialized as a JSON string and are put into the map unchanged.
	 * This class neither parses nor checks them.
	 */
	public void setJobIdJson(String jobIdJson) {
		this.jobIdJson = jobIdJson;
		super.getParameterMap().put("jobIdJson", jobIdJson);
	}

	public String getTargetGroupId() {
		return targetGroupId;
	}
	
	public void setTargetGroupId(String targetGroupId) {
		this.targetGroupId = targetGroupId;
		super.getParameterMap().put("targetGroupId", targetGroupId);
	}
	
	
	@Override
	public Class<SyncJobsCrossNamespaceResponse> getResponseClass() {
		return SyncJobsCrossNamespaceResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "";
	}

	
}
