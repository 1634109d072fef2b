package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of CreateAppGroupRequest.
 */
public class CreateAppGroupResponse extends BaseResponse {
}
