package com.alibaba.schedulerx.common.sdk.response;

/**
 * Response of UpdateWorkflowDagRequest.
 */
public class UpdateWorkflowDagResponse extends BaseResponse {
}
