package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * 普通的Java Processor
 */
public abstract class JavaProcessor implements JobProcessor {

    /**
     * 使用者可以覆写这个方法实现特殊处理
     *
     * @param context 任务上下文
     */
    @Override
    public void preProcess(JobContext context) {}

    /**
     * 任务执行后的处理，默认为空实现
     * 
     * @param context 任务上下文
     */
    @Override
    public void postProcess(JobContext context) {}

    /**
     * 任务被终止时的处理，默认为空实现
     * @param context 任务上下文
     */
    @Override
    public void kill(JobContext context) {}
}
