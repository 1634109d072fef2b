/*
 * Pairs a numeric code and a message code with a fixed description, and exposes them through the
 * ResultCode interface.
 */
package com.alibaba.schedulerx.common.exception.domain;

public class BaseResultCode implements ResultCode {

    protected final int             code;
    protected final String          errorCode;
    protected final String          desc;

    public BaseResultCode(String errorCode, String desc) {
        // -1 marks a result code built without a numeric code.
        this.code = -1;
        this.errorCode = errorCode;
        this.desc = desc;
    }

    public BaseResultCode(int code, String errorCode, String desc) {
        this.code = code;
        this.errorCode = errorCode;
        this.desc = desc;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessageCode() {
        return errorCode;
    }

    @Override
    public String getDesc(Object... messageArgs) {
        return desc;
    }
}
