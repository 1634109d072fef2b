package com.alibaba.schedulerx.worker.timer;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * A task the worker runs at a fixed rate on its own thread. Timer tasks are named in the setting
 * worker.timer.tasks; the worker schedules each one with {@link #getInitialDelay()} and
 * {@link #getPeriod()} (both in seconds), then calls {@link #init()}.
 */
public abstract class AbstractTimerTask implements Runnable {

    protected static final Logger LOGGER = LogFactory.getLogger(AbstractTimerTask.class);

    /**
     * Name of the task, also used in the name of its thread.
     */
    public abstract String getName();

    /**
     * Delay before the first run, in seconds.
     */
    public abstract long getInitialDelay();

    /**
     * Time between two runs, in seconds.
     */
    public abstract long getPeriod();

    /**
     * Called once after the task is scheduled; does nothing unless a task needs set-up.
     */
    public void init() {
    }

    @Override
    public abstract void run();
}
