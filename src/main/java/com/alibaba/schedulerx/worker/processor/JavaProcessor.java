/*
 * Base processor that gives init and every JobProcessorEx hook an empty body, so subclasses
 * override only what they need; process returns null unless overridden.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.worker.domain.JobContext;

public abstract class JavaProcessor implements JobProcessorEx {

    public void init(String jobContent) {
    }

    @Override
    public void preProcess(JobContext context) {
    }

    @Override
    public ProcessResult postProcess(JobContext context) {
        return null;
    }

    @Override
    public void kill(JobContext context) {

    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        return null;
    }
}
