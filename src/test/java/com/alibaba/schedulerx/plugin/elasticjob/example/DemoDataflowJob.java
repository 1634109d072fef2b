/*
 * Implements a DataflowJob that ElasticJob drives by alternating fetchData and processData: each
 * fetch advances a page counter and returns two records named from the job parameter, and the
 * third fetch resets the counter and returns an empty list, which ends the run. processData
 * appends every batch to PROCESSED, which ElasticJobExampleTest reads.
 */
package com.alibaba.schedulerx.plugin.elasticjob.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.apache.shardingsphere.elasticjob.dataflow.job.DataflowJob;
import org.springframework.stereotype.Component;

/**
 * Fetches two pages of the job parameter's records, then nothing until the next run.
 */
@Component
public class DemoDataflowJob implements DataflowJob<String> {

    /** The records processed in this JVM. */
    public static final List<String> PROCESSED = new CopyOnWriteArrayList<String>();

    /**
     * One counter for the bean, shared by every fetch; it is reset to 0 on the empty fetch, so the
     * next run starts again at page 1.
     */
    private final AtomicInteger page = new AtomicInteger();

    @Override
    public List<String> fetchData(ShardingContext shardingContext) {
        int next = page.incrementAndGet();
        // With job parameter orders, fetch 1 gives orders-1a and orders-1b, fetch 2 gives
        // orders-2a and orders-2b, and fetch 3 takes this branch and returns nothing.
        if (next > 2) {
            page.set(0);
            return Collections.emptyList();
        }
        return Arrays.asList(shardingContext.getJobParameter() + "-" + next + "a", shardingContext.getJobParameter() + "-" + next + "b");
    }

    @Override
    public void processData(ShardingContext shardingContext, List<String> data) {
        PROCESSED.addAll(data);
        System.out.println("DemoDataflowJob " + shardingContext.getJobName() + ": processed " + data);
    }
}
