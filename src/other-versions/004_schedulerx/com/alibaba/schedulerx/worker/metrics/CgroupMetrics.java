/*
 * Picks one CPU metrics source once, at class load: the cgroup v1 reader if its instance can be
 * built, otherwise the v2 reader, otherwise none. Each getter forwards to the chosen source, or
 * logs and returns -1 when neither could be built.
 */
package com.alibaba.schedulerx.worker.metrics;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

public class CgroupMetrics {
    private static final Logger LOGGER = LogFactory.getLogger(CgroupMetrics.class);
    private static CgroupMetrics instance = new CgroupMetrics();
    private CpuMetrics cpuMetrics;

    private CgroupMetrics(){
        // Throwable is caught because a failure while building a reader's static instance arrives
        // here as an Error, not an Exception; catching this broadly is what lets the v2 attempt
        // run.
        try {
            cpuMetrics = CgroupV1Metrics.getInstance();
        } catch (Throwable exception) {
            LOGGER.warn("CgroupV1Metrics Init Failed: {}", exception.getMessage());
            try {
                cpuMetrics = CgroupV2Metrics.getInstance();
            } catch (Throwable e) {
                LOGGER.error("CgroupV2Metrics Init Failed: {}", e.getMessage());
            }
        }
    }

    public static CgroupMetrics getInstance() {
        return instance;
    }


    public long getCpuTime() {
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1;
        }
        return this.cpuMetrics.getCpuTime();
    }

    public double getCpuUsagePercent() {
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1.0D;
        }
        return this.cpuMetrics.getCpuUsagePercent();
    }

    public int getCpuCores() {
        if (cpuMetrics == null) {
            LOGGER.error("CGroup file not found.");
            return -1;
        }
        return this.cpuMetrics.getCpuCores();
    }

}
