package com.alibaba.schedulerx.worker.processor;

/**
 * Calendar plugin interface definition.
 *
 * User can use this interface to implement custom calendar plugin in the SchedulerX.
 * 
 * User can use the calendar to restrict the job schedule period time.
 * 
 */
public interface CalendarProcessor {

    /**
     * Returns true when the given time in milliseconds is included in the calendar.
     */
    public boolean isTimeIncluded(final long timeMillis);
}
