/*
 * Converts a SchedulerX job context into the ElasticJob sharding context handed to job code.
 */
package com.alibaba.schedulerx.plugin.elasticjob.util;

import com.alibaba.schedulerx.worker.domain.JobContext;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;

public class ElasticjobUtil {

    public static ShardingContext convert2ElasticjobContext(JobContext schedulerxContext) {
        // The numeric task id is turned into a string, and the sharding id is narrowed to int.
        return new ShardingContext(schedulerxContext.getJobName(), String.valueOf(schedulerxContext.getTaskId()),
                schedulerxContext.getShardingNum(), schedulerxContext.getJobParameters(), schedulerxContext.getShardingId().intValue(), schedulerxContext.getShardingParameter());
    }
}
