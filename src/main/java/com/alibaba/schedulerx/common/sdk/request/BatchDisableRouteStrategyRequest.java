/*
 * Request to disable route strategies in bulk; strategy ids and job ids are each turned into JSON
 * and stored under separate keys of the parameter map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.BatchDisableRouteStrategyResponse;
import com.alibaba.schedulerx.common.util.JsonUtil;

import java.util.List;

public class BatchDisableRouteStrategyRequest extends BaseRequest<BatchDisableRouteStrategyResponse> {

    private List<Long> strategyIdList;
    private List<Long> jobIdList;

    public List<Long> getStrategyIdList() {
        return strategyIdList;
    }

    public void setStrategyIdList(List<Long> strategyIdList) {
        this.strategyIdList = strategyIdList;
        // Entries are snapshots: a list changed after this call is not serialized again.
        super.getParameterMap().put("strategyIdJson", JsonUtil.toJson(strategyIdList));
    }

    public List<Long> getJobIdList() {
        return jobIdList;
    }

    public void setJobIdList(List<Long> jobIdList) {
        this.jobIdList = jobIdList;
        // Uses key jobIdListJson, which differs from the jobIdJson key of the job batch requests.
        super.getParameterMap().put("jobIdListJson", JsonUtil.toJson(jobIdList));
    }

    @Override
    public Class<BatchDisableRouteStrategyResponse> getResponseClass() {
        return BatchDisableRouteStrategyResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/strategy/batchDisableRouteStrategy";
    }
}
