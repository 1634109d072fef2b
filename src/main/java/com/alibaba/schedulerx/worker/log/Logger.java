/*
 * Defines the logging contract used here: debug, info, warn and error levels, each taking a plain
 * message, a message with a throwable, or a format with arguments, plus error with a throwable
 * alone.
 */
package com.alibaba.schedulerx.worker.log;

public interface Logger {
    void debug(String msg, Throwable t);
    void debug(String msg);
    void debug(String format, Object ... arguments);
    void info(String msg, Throwable t);
    void info(String msg);
    void info(String format, Object ... arguments);
    void warn(String msg, Throwable t);
    void warn(String msg);
    void warn(String format, Object ... arguments);
    void error(String msg, Throwable t);
    void error(String msg);
    void error(Throwable t);
    void error(String format, Object ... arguments);
}
