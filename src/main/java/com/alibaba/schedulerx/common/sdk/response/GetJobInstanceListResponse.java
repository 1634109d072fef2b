package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetJobInstanceListRequest.
 */
public class GetJobInstanceListResponse extends BaseResponse {
}
