/*
 * Names three HTTP response parse modes with boxed integer codes 1 to 3, and defines no lookup
 * from code back to constant.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum HttpRespParseModeEnum {
    RESPONSE_CODE(1),
    CUSTOMIZE_JSON(2),
    CUSTOMIZE_STRING(3);

    private Integer value;

    private HttpRespParseModeEnum(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
