/*
 * Supplies container CPU time, usage percent and core count through one eagerly created singleton
 * that picks its CpuMetrics source once, at construction. The cgroup v1 reader is tried first, and
 * the v2 reader only if v1 initialisation throws. If both fail, the source stays null and every
 * getter logs an error and returns -1 instead of throwing.
 */
package com.alibaba.schedulerx.worker.metrics;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Cgroup相关指标
 */
public class CgroupMetrics {

    private static final Logger LOGGER = LogFactory.getLogger(CgroupMetrics.class);

    private static CgroupMetrics instance = new CgroupMetrics();

    private CpuMetrics cpuMetrics;

    /**
     * Catching Throwable rather than Exception lets errors raised while probing v1 still fall
     * through to v2. The choice is never revisited after this.
     */
    private CgroupMetrics() {
        try {
            cpuMetrics = CgroupV1Metrics.getInstance();
        } catch (Throwable e) {
            LOGGER.warn("CgroupV1Metrics Init Failed: {}", e.getMessage());
            try {
                cpuMetrics = CgroupV2Metrics.getInstance();
            } catch (Throwable e1) {
                LOGGER.error("CgroupV2Metrics Init Failed: {}", e1.getMessage());
            }
        }
    }

    public static CgroupMetrics getInstance() {
        return instance;
    }

    public long getCpuTime() {
        // A negative return (-1, -1.0) means no cgroup source was found, so callers must not treat
        // it as a real reading.
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1L;
        }
        return cpuMetrics.getCpuTime();
    }

    public double getCpuUsagePercent() {
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1.0;
        }
        return cpuMetrics.getCpuUsagePercent();
    }

    public int getCpuCores() {
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1;
        }
        return cpuMetrics.getCpuCores();
    }
}
