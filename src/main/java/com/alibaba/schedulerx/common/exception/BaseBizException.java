/*
 * Business exception that passes its numeric code and message unchanged to BaseException.
 */
package com.alibaba.schedulerx.common.exception;

public class BaseBizException extends BaseException {
    public BaseBizException(int code, String message) {
        super(code, message);
    }
}
