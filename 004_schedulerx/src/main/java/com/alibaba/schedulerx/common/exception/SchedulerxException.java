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
