/*
 * Reports a failed request check under the invalid-parameters result code, with the message as its
 * sole argument.
 */
package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.domain.CommonResultCode;

public class RequestCheckException extends SchedulerxException {

    public RequestCheckException(String message) {
        super(CommonResultCode.INVALID_PARAMETERS, new Object[]{message});
    }

}
