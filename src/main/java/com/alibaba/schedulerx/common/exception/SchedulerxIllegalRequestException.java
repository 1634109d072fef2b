/*
 * Reports a logically invalid request under the invalid-parameters result code, with the message
 * wrapped as the sole argument.
 */
package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.domain.CommonResultCode;

/**
 * 请求出现异常，例如无效的参数等存在逻辑上的错误
 *
 */
public class SchedulerxIllegalRequestException extends SchedulerxException {

    private static final long serialVersionUID = -5280106133376286614L;

    public SchedulerxIllegalRequestException(String message) {
        super(CommonResultCode.INVALID_PARAMETERS, new Object[]{message});
    }
}
