/*
 * Describes a route strategy as an Integer type, a free-text content string and an int status. Two
 * checks report whether the content mentions a target; both return false outright for ROUND_ROBIN
 * and LOAD_LOWEST_FIRST.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.domain.enums.RouteStrategyEnum;
import com.alibaba.schedulerx.common.domain.enums.TargetTypeEnum;

public class RouteStrategyInfo {

    /**
     * Single shared instance: ROUND_ROBIN, empty content, status 1. Its setters are public, so a
     * change to it is seen by every user of DEFAULT.
     */
    public static final RouteStrategyInfo DEFAULT = new RouteStrategyInfo(
            RouteStrategyEnum.ROUND_ROBIN.getValue(), "", 1);

    private Integer type;
    private String strategyContent;

    private int  status;

    public RouteStrategyInfo() {}

    public RouteStrategyInfo(Integer type, String strategyContent, int status) {
        this.type = type;
        this.strategyContent = strategyContent;
        this.status = status;
    }

    /**
     * 轮询和负载最低优先策略不带目标，其余策略看 strategyContent 中是否含有标签
     */
    public boolean hasTargetLabel() {
        if (RouteStrategyEnum.ROUND_ROBIN.getValue().equals(type) ||
                RouteStrategyEnum.LOAD_LOWEST_FIRST.getValue().equals(type)) {
            return false;
        }
        // This is a plain substring test on the raw text, so other types need non-null content. A
        // null type matches neither enum value and also reaches this line.
        return strategyContent.contains(TargetTypeEnum.LABEL.getValue());
    }


    public boolean hasTargetIpAddrs() {
        if (RouteStrategyEnum.ROUND_ROBIN.getValue().equals(type) ||
                RouteStrategyEnum.LOAD_LOWEST_FIRST.getValue().equals(type)) {
            return false;
        }
        return strategyContent.contains("ipAddrs");
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
