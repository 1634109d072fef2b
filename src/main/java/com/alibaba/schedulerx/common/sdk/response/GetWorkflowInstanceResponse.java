package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetWorkflowInstanceRequest.
 */
public class GetWorkflowInstanceResponse extends BaseResponse {
}
