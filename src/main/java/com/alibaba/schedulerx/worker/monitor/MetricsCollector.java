/*
 * Holds one process-wide Metrics snapshot in a static field that setMetrics writes and getMetrics
 * reads; getMetricsJsonString serializes it with fastjson, or returns an empty string while unset.
 */
package com.alibaba.schedulerx.worker.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.schedulerx.common.domain.Metrics;

public class MetricsCollector {

    private MetricsCollector() {

    }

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
        MetricsCollector.METRICS = metrics;
    }
}
