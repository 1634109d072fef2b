/*
 * Updates the DAG of one workflow, sent as a JSON string under dagJson together with the
 * workflowId. Both setters mirror their value into the inherited parameter map, and the request
 * targets the workflow updateDag path.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.UpdateWorkflowDagResponse;

public class UpdateWorkflowDagRequest extends BaseRequest<UpdateWorkflowDagResponse> {

    @NotNull(message = "workflowId can not be null")
    private Long workflowId;

    private String dagJson;

    @Override
    public Class<UpdateWorkflowDagResponse> getResponseClass() {
        return UpdateWorkflowDagResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/workflow/updateDag";
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
        getParameterMap().put("workflowId", workflowId);
    }

    public String getDagJson() {
        return dagJson;
    }

    /**
     * The string is forwarded as given, so it must already be JSON in the form the server reads.
     */
    public void setDagJson(String dagJson) {
        this.dagJson = dagJson;
        getParameterMap().put("dagJson", dagJson);
    }

}
