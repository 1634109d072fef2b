/*
 * Mutable holder for a task's id, name, worker address and an earlier status value.
 */
package com.alibaba.schedulerx.common.domain;

/**
 * Task entity
 */
public class TaskEntity {

    private long taskId;
    private String taskName;
    private String workerAddr;
    private int oldStatus;

    /**
     * All four values are stored exactly as given, with no parsing or validation of oldStatus and
     * no check for null name or address.
     */
    public TaskEntity(long taskId, String taskName, String workerAddr, int oldStatus) {
        this.taskId = taskId;
        this.taskName = taskName;
        this.workerAddr = workerAddr;
        this.oldStatus = oldStatus;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getWorkerAddr() {
        return workerAddr;
    }

    public void setWorkerAddr(String workerAddr) {
        this.workerAddr = workerAddr;
    }

    /**
     * Returned as the raw int passed in; nothing here maps it to a status constant.
     */
    public int getOldStatus() {
        return oldStatus;
    }

    public void setOldStatus(int oldStatus) {
        this.oldStatus = oldStatus;
    }
}
