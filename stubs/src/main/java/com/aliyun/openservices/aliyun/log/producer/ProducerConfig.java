/*
 * Stand-in for the log service producer's settings: the memory the producer may hold for records
 * not yet written, and how long send waits for room.
 */
package com.aliyun.openservices.aliyun.log.producer;

public class ProducerConfig {

    private int totalSizeInBytes = 100 * 1024 * 1024;
    private long maxBlockMs = 60 * 1000;

    public int getTotalSizeInBytes() {
        return totalSizeInBytes;
    }

    public void setTotalSizeInBytes(int totalSizeInBytes) {
        this.totalSizeInBytes = totalSizeInBytes;
    }

    public long getMaxBlockMs() {
        return maxBlockMs;
    }

    public void setMaxBlockMs(long maxBlockMs) {
        this.maxBlockMs = maxBlockMs;
    }
}
