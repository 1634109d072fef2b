/*
 * Records one shard's id, worker address and integer status, and derives a display type for that
 * status when the object is built.
 */
package com.alibaba.schedulerx.common.domain;

public class ShardingTaskStatus {

    private long id;
    private String workerAddr;
    private int status;

    private TypeInfo statusType;

    public ShardingTaskStatus(long id, String workerAddr, int status) {
        this.id = id;
        this.workerAddr = workerAddr;
        this.status = status;
        // The raw status is turned into a TaskStatus first, so the display type takes its value
        // and description from that parsed constant.
        TaskStatus taskStatus = TaskStatus.parseValue(status);
        // statusType is derived only here; setStatus leaves it unchanged, so callers that change
        // the status set the type separately through setStatusType.
        this.statusType = TypeInfo.getTypeInfo(String.valueOf(taskStatus.getValue()), taskStatus.getDescription());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWorkerAddr() {
        return workerAddr;
    }

    public void setWorkerAddr(String workerAddr) {
        this.workerAddr = workerAddr;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public TypeInfo getStatusType() {
        return statusType;
    }

    public void setStatusType(TypeInfo statusType) {
        this.statusType = statusType;
    }
}
