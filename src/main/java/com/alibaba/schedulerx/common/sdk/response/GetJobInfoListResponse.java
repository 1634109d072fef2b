package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetJobInfoListRequest.
 */
public class GetJobInfoListResponse extends BaseResponse {
}
