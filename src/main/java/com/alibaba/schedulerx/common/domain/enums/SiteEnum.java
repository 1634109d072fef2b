/*
 * Tags each site with a string code, and defines no lookup from code back to constant.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum SiteEnum {
    INTL("2"),
    CN("1"),
    OTHER("0")
    ;

    private String code;

    SiteEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
