/*
 * Contract that supplies a Logger for a given name.
 */
package com.alibaba.schedulerx.worker.log.factory;

import com.alibaba.schedulerx.worker.log.Logger;

public interface SchedulerxLoggerFactory {
    Logger getLogger(String name);
}
