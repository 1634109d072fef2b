package com.alibaba.schedulerx.common.sdk.common;

/**
 * A workflow, as carried by GetWorkflowResponse and GetWorkflowListResponse.
 */
public class WorkFlowInfo {
}
