/*
 * Logger factory that ignores the requested name and returns the one shared no-op logger for every
 * call.
 */
package com.alibaba.schedulerx.worker.log.factory;

import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.log.logger.NopLogger;

public class NopLoggerFactory implements SchedulerxLoggerFactory {
    @Override
    public Logger getLogger(String name) {
        return NopLogger.NOP_LOGGER;
    }
}
