/*
 * Lists the kinds of object an entry can refer to: job, workflow, their instances and app groups.
 * Each has a fixed integer code and a lowercase description.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.exception.SchedulerxIllegalRequestException;

public enum EntryType {

    JOB(1, "job"),
    WORK_FLOW(2, "work_flow"),
    JOB_INSTANCE(3, "job_instance"),
    /**
     * The description "workflow_instance" has no underscore inside "workflow", unlike "work_flow"
     * above, so descriptions cannot be derived from name().
     */
    WORK_FLOW_INSTANCE(4, "workflow_instance"),
    APP_GROUP(5, "app_group");

    private int value;
    private String description;

    EntryType(int value, String description) {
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
     * Codes 1 to 5 each map to one constant. Anything else, such as 0, throws
     * SchedulerxIllegalRequestException.
     */
    public static EntryType parseValue(int value) {
        EntryType[] values = EntryType.values();
        for (EntryType s : values) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new SchedulerxIllegalRequestException("EntryType value is invalid. value:" + value);
    }

}
