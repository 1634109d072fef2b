/*
 * Keeps a node's weight, a thread-safe running value and a last update time.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Describe: 任务可用执行机对象
 */
public class RouteTargetNode {

    /**
     * 当前值
     */
    private AtomicLong currentVal = new AtomicLong(0);

    /**
     * 权重
     */
    private int weight;

    /**
     * 最近一次更新时间
     */
    private long lastUpdateTime;

    /**
     * Adds the weight and returns the new value. With weight 3 from 0, two calls give 3 then 6,
     * and decreaseCurrentVal(5) then leaves 1.
     */
    public long increaseCurrentVal() {
        return currentVal.addAndGet(weight);
    }

    public void decreaseCurrentVal(int total) {
        currentVal.addAndGet(-1 * total);
    }

    public int getWeight() {
        return weight;
    }

    /**
     * Also resets the running value to 0.
     */
    public void setWeight(int weight) {
        this.weight = weight;
        this.currentVal.set(0);
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

}
