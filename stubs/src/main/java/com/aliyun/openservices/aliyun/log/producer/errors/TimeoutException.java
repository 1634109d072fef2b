/*
 * Stand-in for the log service producer's error when no room frees up in the producer's memory
 * within the configured block time.
 */
package com.aliyun.openservices.aliyun.log.producer.errors;

public class TimeoutException extends ProducerException {

    public TimeoutException(String message) {
        super(message);
    }
}
