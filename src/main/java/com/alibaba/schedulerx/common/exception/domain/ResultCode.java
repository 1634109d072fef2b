/*
 * Contract for result codes: a numeric code plus a description that takes optional message
 * arguments.
 */
package com.alibaba.schedulerx.common.exception.domain;

import com.alibaba.schedulerx.common.domain.enums.MessageCode;

public interface ResultCode extends MessageCode {

    int getCode();

    String getDesc(Object... messageArgs);
}
