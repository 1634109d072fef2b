/*
 * Stand-in for the log service producer's send callback: told the result of each record once the
 * local log producer stand-in (LogProducer) has written it or failed.
 */
package com.aliyun.openservices.aliyun.log.producer;

public interface Callback {

    void onCompletion(Result result);
}
