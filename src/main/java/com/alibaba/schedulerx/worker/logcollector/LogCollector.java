package com.alibaba.schedulerx.worker.logcollector;

import com.alibaba.schedulerx.common.domain.StreamType;

/**
 * Gathers the log lines of jobs under a key (the job's unique id). Subclasses decide where the
 * lines go; the short forms fill in the stream type and the end flag.
 */
public abstract class LogCollector {

    /**
     * @param key        key of the lines, usually the unique id of the job instance or task
     * @param line       the log line; null lines are dropped
     * @param t          an error to log with the line, may be null
     * @param streamType stream the line came from
     * @param isEnd      true for the last call of a stream
     */
    public abstract void collect(String key, String line, Throwable t, StreamType streamType, boolean isEnd);

    public void collect(String key, String line) {
        collect(key, line, null, StreamType.STD_OUT, false);
    }

    /**
     * A line with an error goes out as an error-stream line.
     */
    public void collect(String key, String line, Throwable t) {
        collect(key, line, t, StreamType.STD_ERR, false);
    }

    public void collect(String key, String line, StreamType streamType, boolean isEnd) {
        collect(key, line, null, streamType, isEnd);
    }

    /**
     * Form used by processors that know their app group; the line is kept under the key.
     */
    public void collect(long appGroupId, String key, String line) {
        collect(key, line);
    }

    /**
     * Form used by processors that know their app group and group id; the line is kept under the
     * key.
     */
    public void collect(long appGroupId, String key, String line, String groupId) {
        collect(key, line);
    }
}
