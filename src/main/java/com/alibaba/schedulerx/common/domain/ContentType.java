/*
 * Names the two kinds of content, text and script, by integer code; parseValue converts a stored
 * code back to a constant.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;

public enum ContentType {
    TEXT(1, "text"),
    SCRIPT(2, "script");

    private int value;
    private String description;

    ContentType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return this.value;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * A linear scan over both constants: 1 gives TEXT and 2 gives SCRIPT. Any other code,
     * including 0, throws SchedulerxIllegalRequestException.
     */
    public static ContentType parseValue(int value) {
        ContentType[] values = ContentType.values();
        for (ContentType s : values) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new SchedulerxIllegalRequestException("ContentType value is invalid. value:" + value);
    }
}
