/*
 * Ships collected lines to a remote log store. The constructor reads project, store, endpoint and
 * credentials from the worker config, then builds a fixed send pool and a producer registered for
 * that project. collect hands each line to the pool, whose task wraps it in a LogItem and passes
 * it to the producer asynchronously. Delivery is best effort: tasks that overflow the pool are
 * dropped, and send failures are only logged locally.
 */
package com.alibaba.schedulerx.worker.logcollector;

import com.alibaba.schedulerx.common.domain.StreamType;
import com.alibaba.schedulerx.common.util.Base64Util;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.aliyun.openservices.aliyun.log.producer.Callback;
import com.aliyun.openservices.aliyun.log.producer.LogProducer;
import com.aliyun.openservices.aliyun.log.producer.Producer;
import com.aliyun.openservices.aliyun.log.producer.ProducerConfig;
import com.aliyun.openservices.aliyun.log.producer.ProjectConfig;
import com.aliyun.openservices.aliyun.log.producer.Result;
import com.aliyun.openservices.aliyun.log.producer.errors.LogSizeTooLargeException;
import com.aliyun.openservices.aliyun.log.producer.errors.TimeoutException;
import com.aliyun.openservices.log.common.LogItem;
import org.apache.commons.configuration.Configuration;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SlsLogCollector extends LogCollector {

    private static final Logger LOGGER = LogFactory.getLogger(SlsLogCollector.class);
    private final String project;
    private final String logStore;
    private final String endpoint;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final ExecutorService es;
    private final Producer producer;

    public SlsLogCollector() {
        Configuration conf = ConfigUtil.getWorkerConfig();
        this.project = conf.getString("sls.project");
        this.logStore = conf.getString("sls.log.store");
        this.endpoint = conf.getString("sls.endpoint");
        // When sls.aksk.encoded is true, the ak and sk values are Base64-decoded before use; by
        // default, false, they are read as given.
        if (conf.getBoolean("sls.aksk.encoded", false)) {
            String encodedAccessKeyId = conf.getString("sls.ak");
            this.accessKeyId = Base64Util.decode(encodedAccessKeyId);
            String encodedAccessKeySecret = conf.getString("sls.sk");
            this.accessKeySecret = Base64Util.decode(encodedAccessKeySecret);
        } else {
            this.accessKeyId = conf.getString("sls.ak");
            this.accessKeySecret = conf.getString("sls.sk");
        }
        // Core and max size are equal, default 4, so the pool stays fixed and the 30 s keep-alive
        // never retires threads.
        int sendThreads = conf.getInt("sls.send.threads", 4);
        // Up to 10240 sends can wait; once every thread is busy and the queue is full,
        // DiscardPolicy silently drops the new task, so collect neither blocks nor throws under
        // overload.
        es = new ThreadPoolExecutor(sendThreads, sendThreads, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10240),
            new ThreadFactory() {
                private final AtomicInteger nextId = new AtomicInteger(1);
                private final String namePrefix = "Schedulerx-SLS-Send-Thread-";
                @Override
                public Thread newThread(Runnable r) {
                    // Threads are numbered from 1, giving Schedulerx-SLS-Send-Thread-1, then -2,
                    // and so on.
                    return new Thread(r, namePrefix + nextId.getAndIncrement());
                }
            },
            new ThreadPoolExecutor.DiscardPolicy());

        ProducerConfig producerConfig = new ProducerConfig();
        // With 0 ms allowed to block, a send that finds the producer's buffer full fails at once
        // instead of waiting; the buffer is capped at 10 * 1024 * 1024 = 10485760 bytes.
        producerConfig.setMaxBlockMs(0);
        producerConfig.setTotalSizeInBytes(10 * 1024 * 1024);
        producer = new LogProducer(producerConfig);
        // Every send names this project, so it must be registered here before collect runs.
        producer.putProjectConfig(new ProjectConfig(project, this.endpoint, this.accessKeyId, this.accessKeySecret));
    }

    @Override
    public void collect(final String key, final String line, final Throwable t,
        StreamType streamType, boolean isEnd) {
        // The caller never waits on the producer; streamType and isEnd do not affect what is sent.
        es.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is passed as the topic and the worker address as the source of each
                    // record.
                    producer.send(project, logStore, key, SchedulerxWorker.WORKER_ADDR, generateLogItem(line, t), new Callback() {
                        @Override
                        public void onCompletion(Result result) {
                            if (result.isSuccessful()) {
                                LOGGER.debug("");
                            }
                        }
                    });
                } catch (TimeoutException | LogSizeTooLargeException ignore) {
                    LOGGER.info("sls producer out of 100M memory, msg line={}.", line);
                } catch (Exception e) {
                    LOGGER.error("SlsLogCollector error", e);
                }
            }
        });
    }

    /**
     * Builds a record whose message field holds the line, adding a trace field only when t is
     * present.
     */
    private static LogItem generateLogItem(String line, Throwable t) {
        LogItem logItem = new LogItem();
        logItem.PushBack("message", line);
        if (null != t) {
            logItem.PushBack("trace", ExceptionUtil.getTrace(t));
        }
        return logItem;
    }
}
