package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of KillInstanceRequest.
 */
public class KillInstanceResponse extends BaseResponse {
}
