/*
 * Wraps the ResultCode of an internal failure, optionally adding message arguments, an error code
 * string and a cause. Each constructor forwards its arguments unchanged to the matching
 * SchedulerxException constructor.
 */
package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.exception.domain.ResultCode;

/**
 * 内部执行出错
 *
 */
public class SchedulerxInternalException extends SchedulerxException {

    private static final long serialVersionUID = -5280106133376286614L;

    public SchedulerxInternalException(ResultCode resultCode) {
        super(resultCode);
    }

    public SchedulerxInternalException(ResultCode resultCode, Object args[]) {
        super(resultCode, args);
    }

    public SchedulerxInternalException(ResultCode resultCode, Object[] args, String errCode) {
        super(resultCode, args, errCode);
    }

    public SchedulerxInternalException(ResultCode resultCode, Object[] args, String errCode, Throwable e) {
        super(resultCode, args, errCode, e);
    }
}
