/*
 * Requests a group's worker list by GET at "/openapi/v1/group/getWorkerList", with server path
 * "/v1/appGroup/getWorkerList". The reply is read back as GetWorkerListResponse, and the class
 * holds a single user id field.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetWorkerListResponse;

public class GetWorkerListRequest extends BaseRequest<GetWorkerListResponse> {

	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public Class<GetWorkerListResponse> getResponseClass() {
		return GetWorkerListResponse.class;
	}

	@Override
	public String getUrlPath() {
		return "/openapi/v1/group/getWorkerList";
	}

	@Override
	public String getServerUrlPath() {
		return "/v1/appGroup/getWorkerList";
	}

	@Override
	public String getHttpMethod() {
		return "GET";
	}
}
