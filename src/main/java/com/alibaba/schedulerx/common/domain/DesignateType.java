/*
 * Says whether a designated target is picked by worker (code 1) or by label (code 2).
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;

public enum DesignateType {

    WORKER(1),
    LABEL(2);

    private final int value;

    DesignateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * A null argument falls back to WORKER instead of failing. Otherwise the Integer is unboxed
     * for the comparison, so parseValue(2) gives LABEL and parseValue(3) throws.
     */
    public static DesignateType parseValue(Integer value) {
        if (value == null) {
            return WORKER;
        }
        DesignateType[] designateTypes = DesignateType.values();
        for (DesignateType type : designateTypes) {
            if (type.getValue() == value) {
                return type;
            }
        }
        throw new SchedulerxIllegalRequestException("DesignateType value is invalid. value:" + value);
    }
}
