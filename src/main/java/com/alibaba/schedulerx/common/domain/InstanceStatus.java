/*
 * The lifecycle states of a run instance, each with an integer code, a description and a flag
 * marking terminal states. parseValue turns stored codes back into constants, and getMessageCode
 * gives each state a message key through the MessageCode interface.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.domain.enums.MessageCode;
import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;

public enum InstanceStatus implements MessageCode{
    UNKNOWN(0, false, "unknown"),
    WAITING(1, false, "waiting"),
    READY(2, false, "ready"),
    RUNNING(3, false, "running"),
    SUCCESS(4, true, "success"),
    FAILED(5, true, "failed"),
    /**
     * Code 6 is not assigned to any state, so parseValue(6) throws.
     */
    PAUSED(7, false, "paused"),
    SUBMITTED(8, false, "submitted"),
    REJECTED(9, false, "rejected"),
    ACCEPTED(10, false, "accepted"),
    /**
     * PARTIAL_FAILED is flagged as not finished. Only SUCCESS, FAILED, SKIPPED and REMOVED report
     * isFinish() as true.
     */
    PARTIAL_FAILED(11, false, "partial_failed"),
    SKIPPED(12, true, "skipped"),
    REMOVED(99, true, "removed");

    private int value;
    private String description;
    private boolean isFinish;

    InstanceStatus(int value, boolean isFinish, String description) {
        this.value = value;
        this.description = description;
        this.isFinish = isFinish;
    }

    public int getValue() {
        return this.value;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * This comes from the constructor flag rather than from the code value, so terminal states
     * cannot be found by a range check on getValue().
     */
    public boolean isFinish() {
        return this.isFinish;
    }

    public static InstanceStatus parseValue(int value) {
        InstanceStatus[] statusList = InstanceStatus.values();
        for (InstanceStatus s : statusList) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new SchedulerxIllegalRequestException("InstanceStatus value is invalid. value:" + value);
    }

    /**
     * Builds the key from the simple class name and the constant name, so SUCCESS yields
     * "InstanceStatus.SUCCESS". Renaming a constant therefore changes its message key.
     */
    @Override
    public String getMessageCode() {
        return InstanceStatus.class.getSimpleName() + "." + this.name();
    }
}
