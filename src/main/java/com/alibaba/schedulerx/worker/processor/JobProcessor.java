package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

/**
 * Minimal processor contract. JobProcessorEx adds the pre, post and kill hooks.
 */
public interface JobProcessor extends BaseProcessor {

    /**
     * User can implement job execution logic in this method.
     *
     * @return a ProcessResult, indicate ProcessResult instance.
     */
    ProcessResult process(JobContext context) throws Exception;
}
