/*
 * Reply for one workflow that pairs its WorkFlowInfo with a WorkFlowNodeInfo. The two fields are
 * set independently, so either can be null while the other is filled, and the getters return them
 * without copying.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.WorkFlowInfo;
import com.alibaba.schedulerx.common.sdk.common.WorkFlowNodeInfo;

public class GetWorkflowResponse extends BaseResponse {

    private WorkFlowInfo workFlowInfo;

    private WorkFlowNodeInfo workFlowNodeInfo;

    public WorkFlowInfo getWorkFlowInfo() {
        return workFlowInfo;
    }

    public void setWorkFlowInfo(WorkFlowInfo workFlowInfo) {
        this.workFlowInfo = workFlowInfo;
    }

    public WorkFlowNodeInfo getWorkFlowNodeInfo() {
        return workFlowNodeInfo;
    }

    public void setWorkFlowNodeInfo(WorkFlowNodeInfo workFlowNodeInfo) {
        this.workFlowNodeInfo = workFlowNodeInfo;
    }

}
