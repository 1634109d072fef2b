/*
 * Implements an ElasticJob SimpleJob that adds each ShardingContext it runs with to the static
 * EXECUTED list, then prints its job name, item, total and sharding parameter.
 */
package com.alibaba.schedulerx.plugin.elasticjob.example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.apache.shardingsphere.elasticjob.simple.job.SimpleJob;
import org.springframework.stereotype.Component;

/**
 * Prints the sharding item it runs for.
 */
@Component
public class DemoSimpleJob implements SimpleJob {

    /** The sharding contexts of the runs in this JVM. */
    public static final List<ShardingContext> EXECUTED = new CopyOnWriteArrayList<ShardingContext>();

    @Override
    public void execute(ShardingContext shardingContext) {
        // EXECUTED is a CopyOnWriteArrayList, so contexts added from different threads are all
        // kept, and the test can iterate the list safely while runs add to it.
        EXECUTED.add(shardingContext);
        System.out.println("DemoSimpleJob " + shardingContext.getJobName() + ": item " + shardingContext.getShardingItem()
                + " of " + shardingContext.getShardingTotalCount() + ", parameter " + shardingContext.getShardingParameter());
    }
}
