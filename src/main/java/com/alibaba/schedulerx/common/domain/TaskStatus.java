/*
 * Defines task lifecycle states, each with a numeric code, a lowercase name and a terminal flag.
 * parseValue and parseDescription map a stored code or name back to its constant and throw on
 * anything unmatched.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.domain.enums.MessageCode;

public enum TaskStatus implements MessageCode {
    UNKNOWN(0, "unknown", false),
    INIT(1, "init", false),
    PULLED(2, "pulled", false),
    RUNNING(3, "running", false),
    SUCCESS(4, "success", true),
    FAILED(5, "failed", true);

    private int value;
    private String description;
    /**
     * True only for SUCCESS and FAILED.
     */
    private boolean isFinish;

    TaskStatus(int value, String description, boolean isFinish) {
        this.value = value;
        this.description = description;
        this.isFinish = isFinish;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public boolean isFinish() {
        return this.isFinish;
    }

    public static TaskStatus parseValue(int value) {
        TaskStatus[] statusList = values();
        for (TaskStatus s : statusList) {
            if (s.getValue() == value) {
                return s;
            }
        }
        // Reached for any value outside 0 to 5; for example, parseValue(6) throws.
        throw new IllegalArgumentException("InstanceStatus value is invalid. value:" + value);
    }

    public static TaskStatus parseDescription(String description) {
        TaskStatus[] statusList = values();
        for (TaskStatus s : statusList) {
            // The match ignores case, so "Running" resolves to RUNNING; a null description matches
            // nothing and ends in the exception below.
            if (s.getDescription().equalsIgnoreCase(description)) {
                return s;
            }
        }
        throw new IllegalArgumentException("InstanceStatus description is invalid. description:" + description);
    }

    @Override
    public String getMessageCode() {
        // Yields, for example, "TaskStatus.SUCCESS" from the simple class name and the constant
        // name.
        return TaskStatus.class.getSimpleName() + "." + this.name();
    }
}
