/*
 * Carries the fields for changing a job's route strategy. Each setter keeps the value in its field
 * and also puts it into the inherited parameter map under the field's own name, so calling a
 * setter is what adds that key. The request targets the updateRouteStrategy path and is answered
 * by UpdateRouteStrategyResponse.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.UpdateRouteStrategyResponse;

public class UpdateRouteStrategyRequest extends BaseRequest<UpdateRouteStrategyResponse> {

    private Long jobId;

    private String name;

    private Integer type;

    private String strategyContent;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        super.getParameterMap().put("name", name);
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
        super.getParameterMap().put("type", type);
    }

    public String getStrategyContent() {
        return strategyContent;
    }

    /**
     * The strategy content is kept as an opaque string; nothing here parses or checks it.
     */
    public void setStrategyContent(String strategyContent) {
        this.strategyContent = strategyContent;
        super.getParameterMap().put("strategyContent", strategyContent);
    }

    @Override
    public Class<UpdateRouteStrategyResponse> getResponseClass() {
        return UpdateRouteStrategyResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/strategy/updateRouteStrategy";
    }

}
