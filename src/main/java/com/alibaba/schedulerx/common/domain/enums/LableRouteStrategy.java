/*
 * Defines the integer-coded routing choices for jobs that carry no label, with a lenient lookup
 * from code to constant.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum LableRouteStrategy {
    ALL(1, "任务没有指定标签，调度所有机器"),
    NO_LABEL(2, "任务没有指定标签，只调度无标签的机器")
    ;

    private int value;
    private String desc;

    LableRouteStrategy(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Setters change the single shared enum constant, so a call alters the value every later
     * parseValue lookup sees.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * An unmatched code such as 3 returns null, so callers must check for null.
     */
    public static LableRouteStrategy parseValue(int value) {
        LableRouteStrategy[] list = LableRouteStrategy.values();
        for (LableRouteStrategy type : list) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }
}
