package com.alibaba.schedulerx.common.domain;

/**
 * A piece of a log read from an offset: the text, the offset after it, and whether the log ended.
 */
public class LogReadResult {
    private final boolean end;
    private final String log;
    private final long offset;

    public LogReadResult(boolean end, String log, long offset) {
        this.end = end;
        this.log = log;
        this.offset = offset;
    }

    public boolean isEnd() {
        return end;
    }

    public String getLog() {
        return log;
    }

    public long getOffset() {
        return offset;
    }
}
