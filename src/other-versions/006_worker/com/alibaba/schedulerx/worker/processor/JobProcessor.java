package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * Only preProcess and process declare checked exceptions, so postProcess and kill implementations
 * must handle their own checked failures.
 */
public interface JobProcessor extends BaseProcessor {

    /**
     * 任务执行前的处理函数
     * 
     * @param context 任务上下文
     * @throws Exception
     */
    public void preProcess(JobContext context) throws Exception;

    /**
     * 任务处理主函数
     *
     * @param context 任务上下文
     * @return 执行结果
     * @throws Exception
     */
    public ProcessResult process(JobContext context) throws Exception;

    /**
     * 任务执行后的处理函数
     * 
     * @param context 任务上下文
     */
    public void postProcess(JobContext context);

    /**
     * 任务被终止时的处理函数
     * @param context 任务上下文
     */
    public void kill(JobContext context);
}
