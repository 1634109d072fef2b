package com.alibaba.schedulerx.worker.metrics;

/**
 * 统一cpu指标生成接口，封装实现细节
 */
public interface CpuMetrics {

    /**
     * 获取cpu时间，单位为纳秒
     */
    long getCpuTime();

    /**
     * 获取cpu使用率
     */
    double getCpuUsagePercent();

    /**
     * 获取cpu核数
     */
    int getCpuCores();
}
