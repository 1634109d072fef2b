/*
 * Plain carrier of a route strategy type and content string, plus a map from string keys to lists
 * of worker address strings; the map reference is stored and returned as given.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.List;
import java.util.Map;

public class RouteStrategyInfoForSync {
    private Integer type;
    private String strategyContent;
    private Map<String, List<String>> targetWorkerAddrsMap;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getStrategyContent() {
        return strategyContent;
    }

    public void setStrategyContent(String strategyContent) {
        this.strategyContent = strategyContent;
    }

    public Map<String, List<String>> getTargetWorkerAddrsMap() {
        return targetWorkerAddrsMap;
    }

    public void setTargetWorkerAddrsMap(Map<String, List<String>> targetWorkerAddrsMap) {
        this.targetWorkerAddrsMap = targetWorkerAddrsMap;
    }
}
