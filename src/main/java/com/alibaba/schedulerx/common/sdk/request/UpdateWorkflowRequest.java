/*
 * Describes changes to an existing workflow: its name, its description, and its schedule as a time
 * type plus an expression. Every setter stores the value and puts it into the inherited parameter
 * map under the same key. A field therefore reaches the request only if its setter was called, and
 * calling the setter again replaces the earlier entry.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.UpdateWorkflowResponse;

public class UpdateWorkflowRequest extends BaseRequest<UpdateWorkflowResponse> {

    /**
     * The annotation holds the message used when workflowId is left null; the other fields carry
     * no such annotation.
     */
    @NotNull(message = "workflowId can not be null")
    private Long workflowId;

    private String name;
    private String description;
    private Integer timeType;
    private String timeExpression;

    @Override
    public Class<UpdateWorkflowResponse> getResponseClass() {
        return UpdateWorkflowResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/workflow/update";
    }

    public Long getWorkflowId() {
        return this.workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
        getParameterMap().put("workflowId", workflowId);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        getParameterMap().put("name", name);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
        getParameterMap().put("description", description);
    }

    public Integer getTimeType() {
        return this.timeType;
    }

    /**
     * The type is an Integer code and the expression is a separate string; this class does not
     * check that they agree.
     */
    public void setTimeType(Integer timeType) {
        this.timeType = timeType;
        getParameterMap().put("timeType", timeType);
    }

    public String getTimeExpression() {
        return this.timeExpression;
    }

    public void setTimeExpression(String timeExpression) {
        this.timeExpression = timeExpression;
        getParameterMap().put("timeExpression", timeExpression);
    }

}
