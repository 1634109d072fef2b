package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of RetryJobInstanceRequest.
 */
public class RetryInstanceResponse extends BaseResponse {
}
