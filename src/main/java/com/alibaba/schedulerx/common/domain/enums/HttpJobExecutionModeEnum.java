/*
 * Maps the integer codes stored for an HTTP job's execution mode to enum constants, with a strict
 * reverse lookup that rejects unknown codes.
 */
package com.alibaba.schedulerx.common.domain.enums;

/**
 * http任务类型 agent执行||serverless执行
 */
public enum HttpJobExecutionModeEnum {


    SERVERLESS(0, "serverless"),
    AGENT(1, "agent");


    private int value;
    private String description;
    private HttpJobExecutionModeEnum(int value, String description) {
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
     * Scans the constants in order, so code 1 yields AGENT, while an unmatched code such as 2
     * throws IllegalArgumentException instead of returning null.
     */
    public static HttpJobExecutionModeEnum parseValue(int value) {
        HttpJobExecutionModeEnum[] statusList = HttpJobExecutionModeEnum.values();
        for (HttpJobExecutionModeEnum s : statusList) {
            if (s.getValue() == value) {
                return s;
            }
        }
        throw new IllegalArgumentException("HttpJobExecutionMode value is invalid. value:" + value);
    }
}
