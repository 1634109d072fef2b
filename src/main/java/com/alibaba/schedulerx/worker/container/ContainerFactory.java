package com.alibaba.schedulerx.worker.container;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.pull.PullManager;

/**
 * Makes the container of a task and gives the pool that runs it.
 */
public class ContainerFactory {

    public static ContainerPool getContainerPool() {
        return ThreadContainerPool.getInstance();
    }

    /**
     * A task of a job in the pull model also makes this worker pull the other tasks of its
     * instance from the master (once per instance and serial number).
     */
    public static Container create(JobContext context) throws Exception {
        PullManager.INSTANCE.initPullThread(context);
        return new ThreadContainer(context, getContainerPool());
    }
}
