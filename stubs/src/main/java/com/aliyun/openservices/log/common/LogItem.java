/*
 * Stand-in for the log service SDK's log record: a time (seconds) and ordered key/value contents.
 * Used with the local log producer stand-in (aliyun.log.producer.LogProducer).
 */
package com.aliyun.openservices.log.common;

import java.util.ArrayList;
import java.util.List;

public class LogItem {

    private final int logTime = (int) (System.currentTimeMillis() / 1000);
    private final List<String[]> contents = new ArrayList<String[]>();

    public void PushBack(String key, String value) {
        contents.add(new String[] {key, value});
    }

    public int getLogTime() {
        return logTime;
    }

    public List<String[]> getContents() {
        return contents;
    }
}
