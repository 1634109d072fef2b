/*
 * Reply holding WorkFlowInfo entries wrapped in a PageModel rather than a plain list. The
 * accessors store and return that model as given.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.domain.PageModel;
import com.alibaba.schedulerx.common.sdk.common.WorkFlowInfo;

public class GetWorkflowListResponse extends BaseResponse {

    private PageModel<WorkFlowInfo> workFlowInfoList;

    public PageModel<WorkFlowInfo> getWorkFlowInfoList() {
        return workFlowInfoList;
    }

    public void setWorkFlowInfoList(PageModel<WorkFlowInfo> workFlowInfoList) {
        this.workFlowInfoList = workFlowInfoList;
    }

}
