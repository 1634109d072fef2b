/*
 * Lists why a job run was started, namely schedule, rerun, api, user retry or system retry, each
 * with a numeric code and a name.
 */
package com.alibaba.schedulerx.common.domain;

public enum TriggerType {
    SCHEDULE(1, "schedule"),
    RERUN(2, "rerun"),
    API(3, "api"),
    USER_RETRY(4, "user_retry"),
    SYSTEM_RETRY(5, "system_retry")
    ;

    private int value;
    private String description;

    private TriggerType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans every constant for a matching code; any value outside 1 to 5 throws
     * IllegalArgumentException.
     */
    public static TriggerType parseValue(int value) {
        for (TriggerType s : TriggerType.values()) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("TriggerType value is invalid. value:" + value);
    }
}
