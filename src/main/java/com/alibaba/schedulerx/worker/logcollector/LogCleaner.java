/*
 * Abstract base whose subclasses set up log cleaning in init.
 */
package com.alibaba.schedulerx.worker.logcollector;

public abstract class LogCleaner {

    /**
     * 初始化
     */
    public abstract void init();
}
