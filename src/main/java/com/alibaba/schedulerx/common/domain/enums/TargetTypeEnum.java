/*
 * Links the string target types used by strategies to DesignateType constants, and finds the
 * string for a given DesignateType.
 */
package com.alibaba.schedulerx.common.domain.enums;

import com.alibaba.schedulerx.common.domain.DesignateType;

/**
 * 目标类型
 */
public enum TargetTypeEnum {

    LABEL("label", DesignateType.LABEL, "标签"),
    WORKER("worker", DesignateType.WORKER, "指定机器ip(多个)"),
    ;

    // 枚举值
    private String value;
    // 描述
    private String desc;
    // 映射的DesignateType
    private DesignateType designateType;

    TargetTypeEnum(String value, DesignateType designateType, String desc) {
        this.value = value;
        this.designateType = designateType;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DesignateType getDesignateType() {
        return designateType;
    }

    /**
     * Setters mutate the shared constant, so they change what value() returns afterwards for every
     * caller.
     */
    public void setDesignateType(DesignateType designateType) {
        this.designateType = designateType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the value of the first constant whose designateType equals the argument.
     * DesignateType.WORKER gives "worker", and any argument that matches no constant gives null.
     */
    public static String value(DesignateType designateType) {
        for (TargetTypeEnum targetType : TargetTypeEnum.values()) {
            if (targetType.designateType.equals(designateType)) {
                return targetType.value;
            }
        }
        return null;
    }
}
