package com.alibaba.schedulerx.worker.log;

import java.io.File;

import com.alibaba.schedulerx.worker.log.factory.Log4j2LoggerFactory;
import com.alibaba.schedulerx.worker.log.factory.NopLoggerFactory;
import com.alibaba.schedulerx.worker.log.factory.SchedulerxLoggerFactory;

/**
 * Entry point of the worker's logging. Loggers come from the worker's own log4j 2 context
 * (see {@link Log4j2LoggerFactory}); when that cannot be set up, every logger drops its messages.
 */
public class LogFactory {

    /**
     * System property naming the directory of the worker's log files. The configuration resource
     * reads the same property with the same default.
     */
    public static final String LOG_DIR_PROPERTY = "schedulerx.log.dir";

    private static final SchedulerxLoggerFactory LOGGER_FACTORY = createLoggerFactory();

    private static SchedulerxLoggerFactory createLoggerFactory() {
        try {
            return new Log4j2LoggerFactory();
        } catch (Throwable t) {
            System.err.println("schedulerx worker logging is off: " + t);
            return new NopLoggerFactory();
        }
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    public static Logger getLogger(String name) {
        return LOGGER_FACTORY.getLogger(name);
    }

    /**
     * Directory of the worker's log files: the system property {@value #LOG_DIR_PROPERTY}, else
     * logs/schedulerx under the user's home.
     */
    public static String getLogDir() {
        return System.getProperty(LOG_DIR_PROPERTY,
            System.getProperty("user.home") + File.separator + "logs" + File.separator + "schedulerx");
    }
}
