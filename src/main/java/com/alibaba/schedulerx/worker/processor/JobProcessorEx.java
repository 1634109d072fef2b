package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * Adds lifecycle hooks around process. HttpProcessor uses preProcess to create the client that
 * process relies on, and both implementations here return null from postProcess.
 */
public interface JobProcessorEx extends JobProcessor {
    /**
     * Before job executed.
     * User can implement initialization work in this method when job executed, e.g:
     * resources preparations.
     *
     * @throws Exception
     */
    void preProcess(JobContext context) throws Exception;

    /**
     * User can implement job execution logic in this method.
     *
     * @return a ProcessResult, indicate ProcessResult instance.
     */
    @Override
    ProcessResult process(JobContext context) throws Exception;


    /**
     * After job executed.
     *
     * @return a ProcessResult, indicate ProcessResult instance.
     */
    ProcessResult postProcess(JobContext context);

    /**
     * Called when a job is killed by kill command from SchedulerX backend.
     */
    void kill(JobContext context);
}
