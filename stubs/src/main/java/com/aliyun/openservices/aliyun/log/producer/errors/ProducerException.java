/*
 * Stand-in for the log service producer's base error, thrown by the local stand-in LogProducer.
 */
package com.aliyun.openservices.aliyun.log.producer.errors;

public class ProducerException extends Exception {

    public ProducerException(String message) {
        super(message);
    }
}
