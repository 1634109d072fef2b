/*
 * Request to cancel the suspension of a workflow instance, naming the workflow and the instance;
 * both ids are boxed Longs, so an unset value stays null rather than zero.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.CancelSuspendWfInstanceResponse;

public class CancelSuspendWfInstanceRequest extends BaseRequest<CancelSuspendWfInstanceResponse> {

    @NotNull(message = "workflowId can not be null")
    private Long workflowId;
    @NotNull(message = "wfInstanceId can not be null")
    private Long wfInstanceId;

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
        // The Long goes into the map as an object; passing null stores a null entry under the key.
        super.getParameterMap().put("workflowId", workflowId);
    }

    public Long getWfInstanceId() {
        return wfInstanceId;
    }

    public void setWfInstanceId(Long wfInstanceId) {
        this.wfInstanceId = wfInstanceId;
        super.getParameterMap().put("wfInstanceId", wfInstanceId);
    }

    @Override
    public Class<CancelSuspendWfInstanceResponse> getResponseClass() {
        return CancelSuspendWfInstanceResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/wfInstance/cancelSuspend";
    }

    @Override
    public String getServerUrlPath() {
        // Server path and client path differ here, and the request is sent with POST instead of
        // GET.
        return "/v1/wf_instance/cancelSuspend";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }
}
