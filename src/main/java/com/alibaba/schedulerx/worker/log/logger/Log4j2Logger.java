/*
 * Adapts the worker's Logger interface to one log4j 2 logger, passing each level's message,
 * arguments or throwable straight to the log4j 2 method of the same level.
 */
package com.alibaba.schedulerx.worker.log.logger;

import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Logger that hands every call to a log4j 2 logger. Formats use "{}" placeholders, and a
 * Throwable given as the last argument is logged as the exception.
 */
public class Log4j2Logger implements Logger {

    /**
     * The log4j 2 logger that every call goes to, fixed at construction.
     */
    private final org.apache.logging.log4j.Logger logger;

    /**
     * There is no null check, so a null logger makes the first logging call throw
     * NullPointerException.
     */
    public Log4j2Logger(org.apache.logging.log4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void debug(String msg, Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public void debug(String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(String format, Object... arguments) {
        logger.debug(format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public void info(String msg) {
        logger.info(msg);
    }

    @Override
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public void warn(String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    @Override
    public void error(String msg) {
        logger.error(msg);
    }

    @Override
    public void error(Throwable t) {
        // The throwable's message becomes the log text: a null t logs an empty message with no
        // exception, and a null message turns into the text "null" through String.valueOf.
        logger.error(t == null ? "" : String.valueOf(t.getMessage()), t);
    }

    @Override
    public void error(String format, Object... arguments) {
        logger.error(format, arguments);
    }
}
