package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetWorkerListRequest.
 */
public class GetWorkerListResponse extends BaseResponse {
}
