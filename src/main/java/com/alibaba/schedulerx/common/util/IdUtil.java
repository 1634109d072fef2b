package com.alibaba.schedulerx.common.util;

/**
 * Ids joined with '_', so that they split back in the same order.
 */
public class IdUtil {

    /**
     * jobId_jobInstanceId_taskId
     */
    public static String getUniqueId(long jobId, long jobInstanceId, long taskId) {
        return jobId + "_" + jobInstanceId + "_" + taskId;
    }

    /**
     * jobId_jobInstanceId
     */
    public static String getUniqueIdWithoutTask(long jobId, long jobInstanceId) {
        return jobId + "_" + jobInstanceId;
    }

    /**
     * appGroupId_jobId
     */
    public static String getRouteStrategyUniqueId(long appGroupId, long jobId) {
        return appGroupId + "_" + jobId;
    }
}
