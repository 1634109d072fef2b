/*
 * Lists schedule time types, each with a numeric code, a name, an autoNext flag and an optional
 * parser class name held as a string. parseValue maps a stored numeric code back to its constant.
 */
package com.alibaba.schedulerx.common.domain;

public enum TimeType {
    /**
     * NONE, API and TEMP carry no parser class name, so getClassName returns null for them.
     */
    NONE (-1, "none", false, null),
    CRON(1, "cron", true, "com.alibaba.schedulerx.core.time.CronParser"),
    FIXED_DELAY(2, "fixed_delay", false, "com.alibaba.schedulerx.core.time.FixedDelayParser"),
    FIXED_RATE(3, "fixed_rate", true, "com.alibaba.schedulerx.core.time.FixedRateParser"),
    /**
     * SECOND_DELAY names the same parser class as FIXED_DELAY but is flagged autoNext.
     */
    SECOND_DELAY(4, "second_delay", true, "com.alibaba.schedulerx.core.time.FixedDelayParser"),
    API(100, "api", false, null),
    TEMP(101, "temp", false, null);


    private int value;
    private String description;
    private boolean autoNext;
    private String className;

    private TimeType(int value, String description, boolean autoNext, String className) {
        this.value = value;
        this.description = description;
        this.autoNext = autoNext;
        this.className = className;
    }

    public int getValue() {
        return value;
    }
    public String getDescription() {
        return description;
    }

    public boolean isAutoNext() {
        return autoNext;
    }

    /**
     * Enum constants are single shared instances, so this setter changes the flag for every user
     * of the constant in the JVM; setClassName behaves the same way.
     */
    public void setAutoNext(boolean autoNext) {
        this.autoNext = autoNext;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Linear scan over all constants; an unknown code such as 0 throws IllegalArgumentException
     * instead of falling back to NONE.
     */
    public static TimeType parseValue(int value) throws IllegalArgumentException {
        for (TimeType s : TimeType.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("TimeType value is invalid. value:" + value);
    }
}
