package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of UpdateWorkflowRequest.
 */
public class UpdateWorkflowResponse extends BaseResponse {
}
