package com.alibaba.schedulerx.worker.metrics;

/**
 * Latest load figures reported for one worker, used by the worker-load router. A figure that has
 * not been reported yet is null and does not count against the worker.
 */
public class WorkerLoad {

    private final String workerAddr;
    /**
     * Number of tasks the worker can still take.
     */
    private volatile Integer availableSize;
    private volatile Integer remainCpu;
    private volatile Long remainMemory;
    /**
     * Recent cost of an instance on the worker, in milliseconds.
     */
    private volatile Long cost;

    public WorkerLoad(String workerAddr) {
        this.workerAddr = workerAddr;
    }

    /**
     * A worker is available unless it reported no free task slot, no remaining cpu or no
     * remaining memory.
     */
    public boolean isAvailable() {
        return (availableSize == null || availableSize > 0)
            && (remainCpu == null || remainCpu > 0)
            && (remainMemory == null || remainMemory > 0);
    }

    /**
     * Free task slots per second of instance cost: more free slots and cheaper instances weigh
     * more. Unreported figures count as 0 slots and no cost.
     */
    public double getWeight() {
        double slots = availableSize == null ? 0 : availableSize;
        double costSeconds = cost == null || cost < 0 ? 0 : cost / 1000.0;
        return slots / (1 + costSeconds);
    }

    public void setAvailableSize(Integer availableSize) {
        this.availableSize = availableSize;
    }

    public void setRemainCpu(Integer remainCpu) {
        this.remainCpu = remainCpu;
    }

    public void setRemainMemory(Long remainMemory) {
        this.remainMemory = remainMemory;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }
}
