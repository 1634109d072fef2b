package com.alibaba.schedulerx.worker.logcollector;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Removes the rolled-over client log files (schedulerx-client.log.*, written by
 * {@link DefaultLogCollector} through the clientInfo logger) from the worker's log directory once
 * they are older than log.collector.keep.days days (default 7). The file in use is never removed.
 * Runs at init and then every hour.
 */
public class ClientLogCleaner extends LogCleaner {

    private static final Logger LOGGER = LogFactory.getLogger(ClientLogCleaner.class);

    /**
     * Name of the client log file in schedulerx-worker-log4j2.xml; rolled files add a suffix.
     */
    private static final String ROLLED_CLIENT_LOG_PREFIX = "schedulerx-client.log.";

    @Override
    public void init() {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "Schedulerx-log-cleaner");
                thread.setDaemon(true);
                return thread;
            }
        });
        ses.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    clean();
                } catch (Throwable t) {
                    LOGGER.error("clean client log error", t);
                }
            }
        }, 0, 1, TimeUnit.HOURS);
    }

    /**
     * Removes the rolled client log files last modified before the keep period.
     */
    public void clean() {
        int keepDays = ConfigUtil.getWorkerConfig().getInt("log.collector.keep.days", 7);
        long deadline = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(keepDays);
        File[] files = new File(LogFactory.getLogDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().startsWith(ROLLED_CLIENT_LOG_PREFIX)
                && file.lastModified() < deadline) {
                if (file.delete()) {
                    LOGGER.info("removed old client log {}", file.getAbsolutePath());
                } else {
                    LOGGER.warn("can not remove old client log {}", file.getAbsolutePath());
                }
            }
        }
    }
}
