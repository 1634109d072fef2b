package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetLogRequest.
 */
public class GetLogResponse extends BaseResponse {
}
