/*
 * Stand-in for the log service producer's send result, as given by the local log producer
 * stand-in (LogProducer).
 */
package com.aliyun.openservices.aliyun.log.producer;

public class Result {

    private final boolean successful;
    private final String errorCode;
    private final String errorMessage;

    public Result(boolean successful, String errorCode, String errorMessage) {
        this.successful = successful;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
