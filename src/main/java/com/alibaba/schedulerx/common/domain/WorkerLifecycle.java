package com.alibaba.schedulerx.common.domain;

/**
 * Reordering these constants changes their ordinal() values and compareTo results.
 */
public enum WorkerLifecycle {

    STABLE,    // 存在，并且可发布任务
    EXPIRED,   // 存在，但是比较老，不接收新任务
    OFFLINE;   // 不存在

}
