/*
 * Writes each collected output line to the local "clientInfo" logger as one pipe-delimited record,
 * at info level for standard output and error level for any other stream.
 */
package com.alibaba.schedulerx.worker.logcollector;

import com.alibaba.schedulerx.common.domain.StreamType;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

public class DefaultLogCollector extends LogCollector {

    private static final Logger LOGGER = LogFactory.getLogger("clientInfo");
    /**
     * Five fields in order: key, an always-empty field, the line, the stack trace or empty, and
     * this worker's address.
     */
    private static final String LOGGER_FORMATTER = "{}|{}|{}|{}|{}";

    @Override
    public void collect(String key, String line, Throwable t, StreamType streamType,
        boolean isEnd) {
        // Calls with a null line write nothing; isEnd is not used here.
        if (null != line) {
            // Without a throwable the trace field is an empty string, so the record still has five
            // fields.
            String trace = t == null ? "" : ExceptionUtil.getTrace(t);
            if (streamType.equals(StreamType.STD_OUT)) {
                LOGGER.info(LOGGER_FORMATTER, key, "", line, trace, SchedulerxWorker.WORKER_ADDR);
            } else {
                LOGGER.error(LOGGER_FORMATTER, key, "", line, trace, SchedulerxWorker.WORKER_ADDR);
            }
        }
    }

}
