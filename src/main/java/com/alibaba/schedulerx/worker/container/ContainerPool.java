package com.alibaba.schedulerx.worker.container;

import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.domain.JobContext;

import java.util.Map;

/**
 * The containers of this worker, keyed by the unique id of their task, and the executor that runs
 * them.
 */
public abstract class ContainerPool {

    /**
     * Live map: callers may remove entries through its iterator.
     */
    private Map<String, Container> containerMap = Maps.newConcurrentMap();

    /**
     * Runs the container of one task of the given job instance.
     */
    public abstract void submit(long jobId, long jobInstanceId, long taskId, Container container, int consumerSize);

    /**
     * Stops the executor of the job instance and drops its queued containers.
     */
    public abstract boolean destroyByInstance(long jobInstanceId);

    /**
     * Context of the task the calling thread runs.
     */
    public abstract void setContext(JobContext jobContext);

    public abstract JobContext getContext();

    public abstract void removeContext();

    public void put(String uniqueId, Container container) {
        containerMap.put(uniqueId, container);
    }

    public Container get(String uniqueId) {
        return containerMap.get(uniqueId);
    }

    public boolean contain(String uniqueId) {
        return containerMap.containsKey(uniqueId);
    }

    public void remove(String uniqueId) {
        containerMap.remove(uniqueId);
    }

    public Map<String, Container> getContainerMap() {
        return containerMap;
    }
}
