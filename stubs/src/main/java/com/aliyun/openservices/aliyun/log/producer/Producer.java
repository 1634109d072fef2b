/*
 * Stand-in for the log service producer interface; implemented by the local stand-in LogProducer.
 */
package com.aliyun.openservices.aliyun.log.producer;

import com.aliyun.openservices.aliyun.log.producer.errors.ProducerException;
import com.aliyun.openservices.log.common.LogItem;

public interface Producer {

    /**
     * Queues one record for the project's log store; the callback gets the result.
     */
    void send(String project, String logStore, String topic, String source, LogItem logItem, Callback callback)
        throws InterruptedException, ProducerException;

    void putProjectConfig(ProjectConfig projectConfig);
}
