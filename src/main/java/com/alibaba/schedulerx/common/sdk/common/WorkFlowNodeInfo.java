package com.alibaba.schedulerx.common.sdk.common;

/**
 * The nodes of a workflow, as carried by GetWorkflowResponse.
 */
public class WorkFlowNodeInfo {
}
