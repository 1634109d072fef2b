package com.alibaba.schedulerx.worker.domain;

/**
 * Counts over the local task table: how many job instances have tasks, and how many tasks there
 * are in all.
 */
public class TaskStatistics {

    private long distinctInstanceCount;
    private long taskCount;

    public long getDistinctInstanceCount() {
        return distinctInstanceCount;
    }

    public void setDistinctInstanceCount(long distinctInstanceCount) {
        this.distinctInstanceCount = distinctInstanceCount;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(long taskCount) {
        this.taskCount = taskCount;
    }
}
