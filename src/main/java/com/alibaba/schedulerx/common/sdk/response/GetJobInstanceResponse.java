package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetJobInstanceRequest.
 */
public class GetJobInstanceResponse extends BaseResponse {
}
