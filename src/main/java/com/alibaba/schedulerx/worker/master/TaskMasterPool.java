/*
 * Process-wide registry of task masters keyed by job instance id, held by one enum constant so
 * every caller shares one concurrent map. Put replaces any master already stored under the same
 * id.
 */
package com.alibaba.schedulerx.worker.master;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * The task masters living on this worker, one per job instance id.
 */
public enum TaskMasterPool {
    INSTANCE;

    private Map<Long, TaskMaster> taskMasterMap = Maps.newConcurrentMap();

    public boolean contains(long jobInstanceId) {
        return taskMasterMap.containsKey(jobInstanceId);
    }

    public TaskMaster get(long jobInstanceId) {
        return taskMasterMap.get(jobInstanceId);
    }

    public void put(long jobInstanceId, TaskMaster taskMaster) {
        taskMasterMap.put(jobInstanceId, taskMaster);
    }

    public TaskMaster remove(long jobInstanceId) {
        // Returns the removed master, or null when the id had none.
        return taskMasterMap.remove(jobInstanceId);
    }

    public Collection<Long> getInstanceIds() {
        // Returns a live view, not a copy: later puts and removes show through it.
        return taskMasterMap.keySet();
    }

    public Collection<TaskMaster> getAllTaskMaster() {
        return taskMasterMap.values();
    }
}
