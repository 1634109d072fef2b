/*
 * Holds the per-shard statuses of a sharded task in one collection, which starts as an empty
 * mutable list so callers can add entries without a null check.
 */
package com.alibaba.schedulerx.common.domain;

import com.google.common.collect.Lists;

import java.util.Collection;

public class ShardingTaskProgress {

    private Collection<ShardingTaskStatus> shardingProgress = Lists.newArrayList();

    public Collection<ShardingTaskStatus> getShardingProgress() {
        return shardingProgress;
    }

    /**
     * Replaces the collection outright; a null argument makes the getter return null.
     */
    public void setShardingProgress(Collection<ShardingTaskStatus> shardingProgress) {
        this.shardingProgress = shardingProgress;
    }

}
