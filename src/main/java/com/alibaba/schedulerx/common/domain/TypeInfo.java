/*
 * getTypeInfo fills both fields in one call, and with no setters they stay as set; new TypeInfo()
 * leaves both null.
 */
package com.alibaba.schedulerx.common.domain;

/**
 * A code with its display name.
 */
public class TypeInfo {
    private String code;
    private String name;

    public static TypeInfo getTypeInfo(String code, String name) {
        TypeInfo typeInfo = new TypeInfo();
        typeInfo.code = code;
        typeInfo.name = name;
        return typeInfo;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
