/*
 * Maps the integer application status codes to named constants, each with a readable description.
 * parseValue does the reverse lookup and rejects codes it does not know.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;

public enum AppStatus {
    ENABLE(1, "启用"),
    DISABLE(2, "禁用"),
    REMOVED(99, "删除"),
    ACTIVE_DISABLE(10, "activeDisable"),
    PASSIVE_DISABLE(11, "passiveDisable"),
    /**
     * The codes are not contiguous (1, 2, 10, 11, 99), so they cannot be used as an index into
     * values().
     */
    ;

    private int value;
    private String description;

    AppStatus(int value, String description) {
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
     * Scans every constant in turn: parseValue(11) returns PASSIVE_DISABLE, and parseValue(3)
     * matches nothing, so it throws SchedulerxIllegalRequestException rather than returning null.
     */
    public static AppStatus parseValue(int value) {
        AppStatus[] statusList = AppStatus.values();
        for (AppStatus s : statusList) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new SchedulerxIllegalRequestException("AppStatus value is invalid. value:" + value);
    }
}
