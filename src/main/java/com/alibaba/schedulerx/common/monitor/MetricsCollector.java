/*
 * Holds one process-wide Metrics snapshot, set through setMetrics. getMetricsJsonString serializes
 * it with fastjson, or returns an empty string when none is held.
 */
package com.alibaba.schedulerx.common.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.schedulerx.common.domain.Metrics;

public class MetricsCollector {
    private MetricsCollector(){}

    /**
     * Null until setMetrics is called. setMetrics(null) restores that state, and the JSON string
     * becomes empty again.
     */
    private static Metrics METRICS = null;

    public static String getMetricsJsonString() {
        if (METRICS != null) {
            return JSON.toJSONString(METRICS);
        }
        return "";
    }

    public static Metrics getMetrics() {
        return METRICS;
    }

    public static void setMetrics(Metrics metrics) {
        METRICS = metrics;
    }
}
