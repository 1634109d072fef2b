package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of GetWorkflowInstanceDetailRequest.
 */
public class GetWorkflowInstanceDetailResponse extends BaseResponse {
}
