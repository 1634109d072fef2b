package com.alibaba.schedulerx.common.sdk.common;

/**
 * A route strategy as listed by GetRouteStrategyListResponse.
 */
public class RouteStrategyDetail {
}
