package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetWorkflowInstanceListRequest.
 */
public class GetWorkflowInstanceListResponse extends BaseResponse {
}
