package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.domain.ResultCode;

public class SchedulerxException extends RuntimeException {
    final ResultCode errorCode;
    String errorMsg;

    /**
     * The exception message becomes the result code's code, and errorMsg stays null.
     */
    public SchedulerxException(ResultCode e) {
        super(e.getCode());
        this.errorCode = e;
    }

    /**
     * errorMsg serves as the exception message and is also kept in errorMsg.
     */
    public SchedulerxException(ResultCode e, String errorMsg) {
        super(errorMsg);
        this.errorCode = e;
        this.errorMsg = errorMsg;
    }

    /**
     * The exception message is the result code's description formatted with args.
     */
    public SchedulerxException(ResultCode e, Object[] args) {
        this(e, String.format(e.getDesc(), args));
    }

    /**
     * For the codes of common.exception.domain: the exception message is the code's description
     * of args, errCode (when given) is kept as errorMsg, and getErrorCode() is null.
     */
    public SchedulerxException(com.alibaba.schedulerx.common.exception.domain.ResultCode e) {
        this(e, null, null, null);
    }

    public SchedulerxException(com.alibaba.schedulerx.common.exception.domain.ResultCode e, Object[] args) {
        this(e, args, null, null);
    }

    public SchedulerxException(com.alibaba.schedulerx.common.exception.domain.ResultCode e, Object[] args,
        String errCode) {
        this(e, args, errCode, null);
    }

    public SchedulerxException(com.alibaba.schedulerx.common.exception.domain.ResultCode e, Object[] args,
        String errCode, Throwable cause) {
        super(e.getDesc(args == null ? new Object[0] : args), cause);
        this.errorCode = null;
        this.errorMsg = errCode;
    }

    public ResultCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
