/*
 * Signals an invalid parameter under the invalid-parameters result code, with the message wrapped
 * as the only argument, the same way the request exceptions build theirs.
 */
package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.domain.CommonResultCode;

/**
 * 无效参数异常
 *
 */
public class SchedulerxInvaildParameterException extends SchedulerxException {

    private static final long serialVersionUID = -2836526724473101091L;

    public SchedulerxInvaildParameterException(String message) {
        super(CommonResultCode.INVALID_PARAMETERS, new Object[]{message});
    }
}
