/*
 * Reply holding the id of the created workflow; because it is a primitive long, it reads 0 until
 * set.
 */
package com.alibaba.schedulerx.common.sdk.response;

public class CreateWorkflowResponse extends BaseResponse {

    private long workflowId;

    public long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
    }

}
