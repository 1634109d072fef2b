package com.alibaba.schedulerx.worker.logcollector;

import org.apache.commons.configuration.Configuration;

import com.alibaba.schedulerx.common.constants.CommonConstants;
import com.alibaba.schedulerx.common.util.ConfigUtil;

/**
 * Gives the worker's one log collector: {@link SlsLogCollector} when sls.log.enable is true or
 * log.collector.type is "schedulerx" (the log service), else {@link DefaultLogCollector}, which
 * writes to the local client log.
 */
public class LogCollectorFactory {

    private static volatile LogCollector logCollector;

    public static LogCollector get() {
        if (logCollector == null) {
            synchronized (LogCollectorFactory.class) {
                if (logCollector == null) {
                    Configuration conf = ConfigUtil.getWorkerConfig();
                    boolean sls = conf.getBoolean("sls.log.enable", false)
                        || CommonConstants.LOG_COLLECTOR_TYPE_SCHEDULERX.equals(conf.getString(
                            CommonConstants.LOG_COLLECTOR_TYPE, CommonConstants.LOG_COLLECTOR_TYPE_DEFAULT));
                    logCollector = sls ? new SlsLogCollector() : new DefaultLogCollector();
                }
            }
        }
        return logCollector;
    }

    public static LogCleaner newCleaner() {
        return new ClientLogCleaner();
    }
}
