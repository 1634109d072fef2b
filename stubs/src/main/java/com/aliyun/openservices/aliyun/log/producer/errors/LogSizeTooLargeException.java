/*
 * Stand-in for the log service producer's error when one record is larger than the producer may
 * hold.
 */
package com.aliyun.openservices.aliyun.log.producer.errors;

public class LogSizeTooLargeException extends ProducerException {

    public LogSizeTooLargeException(String message) {
        super(message);
    }
}
