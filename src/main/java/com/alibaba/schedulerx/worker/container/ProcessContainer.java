/*
 * Container that keeps its job context, but whose start and kill do nothing.
 */
package com.alibaba.schedulerx.worker.container;

import com.alibaba.schedulerx.worker.domain.JobContext;

public class ProcessContainer implements Container {

    private JobContext context;

    public ProcessContainer(JobContext context) {
        this.context = context;
    }

    @Override
    public void start() {

    }

    @Override
    public void kill() {

    }

}
