package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of RevokePermissonRequest.
 */
public class RevokePermissionResponse extends BaseResponse {
}
