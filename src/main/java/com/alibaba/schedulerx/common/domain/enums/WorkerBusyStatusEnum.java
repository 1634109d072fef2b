/*
 * Labels a worker as free, or busy because of load5, heap5 or disk usage. Each label has a Chinese
 * description.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum WorkerBusyStatusEnum {

    FREE("空闲"),
    LOAD5_BUSY("load5过高"),
    HEAP5_BUSY("heap5过高"),
    DISK_BUSY("磁盘使用率过高"),
    ;
    private final String desc;

    WorkerBusyStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
