package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GrantPermissonRequest.
 */
public class GrantPermissionResponse extends BaseResponse {
}
