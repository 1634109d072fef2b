/*
 * Implements every Logger method with an empty body, so a call does nothing and writes no output
 * at any level.
 */
package com.alibaba.schedulerx.worker.log.logger;

import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Logger that drops every message; used when no logging back end can be set up.
 */
public class NopLogger implements Logger {

    /**
     * Holds no state, so one shared instance can serve any number of callers; the public
     * constructor still allows more instances.
     */
    public static final NopLogger NOP_LOGGER = new NopLogger();

    @Override
    public void debug(String msg, Throwable t) {
    }

    @Override
    public void debug(String msg) {
    }

    @Override
    public void debug(String format, Object... arguments) {
    }

    @Override
    public void info(String msg, Throwable t) {
    }

    @Override
    public void info(String msg) {
    }

    @Override
    public void info(String format, Object... arguments) {
    }

    @Override
    public void warn(String msg, Throwable t) {
    }

    @Override
    public void warn(String msg) {
    }

    @Override
    public void warn(String format, Object... arguments) {
    }

    @Override
    public void error(String msg, Throwable t) {
    }

    @Override
    public void error(String msg) {
    }

    /**
     * Drops the throwable as well as any message.
     */
    @Override
    public void error(Throwable t) {
    }

    @Override
    public void error(String format, Object... arguments) {
    }
}
