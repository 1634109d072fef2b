package com.alibaba.schedulerx.common.exception;

/**
 * A runtime exception that carries a numeric code beside its message.
 */
public class BaseException extends RuntimeException {
    private final int code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
