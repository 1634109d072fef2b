package com.alibaba.schedulerx.worker.metrics;

/**
 * Each setter records one figure for the given workerId. The boxed parameter types allow null, and
 * the implementing class decides what null means.
 */
public interface WorkerLoadRegister {

    /**
     * 缓存健康数据
     *
     * @param workerId         workerId
     * @param newOne           最新的健康指标
     */
    void set(String workerId, WorkerLoad newOne);

    /**
     * 设置分配的cpu
     * @param workerId         workerId
     * @param remainCpu        残余cpu
     */
    void setRemainCpu(String workerId, Integer remainCpu);

    /**
     * 设置分配的内存
     * @param workerId         workerId
     * @param remainMemory     残余内存
     */
    public void setRemainMemory(String workerId, Long remainMemory);

    /**
     * 设置实例cost
     * @param workerId         workerId
     * @param cost             实例cost
     */
    void setCost(String workerId, Long cost);

    /**
     * 设置最大可容纳的任务数量
     * @param workerId         workerId
     * @param availableSize    最大可容纳的任务数量
     */
    void setAvailableSize(String workerId, Integer availableSize);

    /**
     * 清空缓存数据
     */
    public void clear();
}
