package com.alibaba.schedulerx.worker.master.scheduler;

import com.alibaba.schedulerx.worker.master.SecondJobUpdateInstanceStatusHandler;

/**
 * A planned start of the next cycle of a job instance at a point in time. Two entries are equal
 * when they plan the same instance at the same time.
 */
public class TimePlanEntry {

    private final long jobInstanceId;
    private final long scheduleTimeStamp;
    private final SecondJobUpdateInstanceStatusHandler handler;

    public TimePlanEntry(long jobInstanceId, long scheduleTimeStamp, SecondJobUpdateInstanceStatusHandler handler) {
        this.jobInstanceId = jobInstanceId;
        this.scheduleTimeStamp = scheduleTimeStamp;
        this.handler = handler;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public long getScheduleTimeStamp() {
        return scheduleTimeStamp;
    }

    public SecondJobUpdateInstanceStatusHandler getHandler() {
        return handler;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimePlanEntry)) {
            return false;
        }
        TimePlanEntry other = (TimePlanEntry) o;
        return jobInstanceId == other.jobInstanceId && scheduleTimeStamp == other.scheduleTimeStamp;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(jobInstanceId) + Long.hashCode(scheduleTimeStamp);
    }

    @Override
    public String toString() {
        return "TimePlanEntry{jobInstanceId=" + jobInstanceId + ", scheduleTimeStamp=" + scheduleTimeStamp + "}";
    }
}
