package com.alibaba.schedulerx.common.domain.enums;

/**
 * Where the pod template of a Kubernetes job comes from: the standard one shipped with the
 * worker, or the user's own.
 */
public enum TemplateTypeEnum {
    STANDARD_TEMPLATE("standard"),
    CUSTOM_TEMPLATE("custom");

    private final String name;

    TemplateTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
