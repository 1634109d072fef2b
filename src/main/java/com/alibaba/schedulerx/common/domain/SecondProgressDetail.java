/*
 * Holds progress state: a begin-time string, today's and yesterday's counters, a list of recent
 * history, the current progress text and its start time. Building an instance stamps the current
 * local time, creates today's counter from it, then counts one running and one total. The fields
 * have package access, so same-package code can bypass the accessors. equals, hashCode and
 * toString cover all six fields.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.List;

import org.joda.time.DateTime;

public class SecondProgressDetail {

    /**
     * Formatted at construction in the JVM default time zone, to whole seconds; two instances
     * built in different seconds get different strings and so are not equal.
     */
    String                     todayBeginTime            = DateTime.now().toString("yyyy-MM-dd HH:mm:ss");

    /**
     * Field initialisers run in textual order, so todayBeginTime is already set here; moving this
     * above it would pass null.
     */
    TaskProgressCounter        todayProgressCounter      = new TaskProgressCounter(
            todayBeginTime);

    TaskProgressCounter        yesterdayProgressCounter;

    List<ProgressHistory>      recentProgressHistory;

    String                     runningProgress;

    long                       runningStartTime;

    /**
     * Each new instance marks one running and one total on today's counter before any setter can
     * replace it.
     */
    public SecondProgressDetail(){
        todayProgressCounter.incrementRunning();
        todayProgressCounter.incrementTotal();
    }

    public String getTodayBeginTime() {
        return todayBeginTime;
    }

    public TaskProgressCounter getTodayProgressCounter() {
        return todayProgressCounter;
    }

    public TaskProgressCounter getYesterdayProgressCounter() {
        return yesterdayProgressCounter;
    }

    public List<ProgressHistory> getRecentProgressHistory() {
        return recentProgressHistory;
    }

    public String getRunningProgress() {
        return runningProgress;
    }

    public long getRunningStartTime() {
        return runningStartTime;
    }

    /**
     * Replaces only the string; todayProgressCounter keeps the begin time it was built with.
     */
    public void setTodayBeginTime(String todayBeginTime) {
        this.todayBeginTime = todayBeginTime;
    }

    /**
     * Replacing the counter drops the running and total increments that the constructor made.
     */
    public void setTodayProgressCounter(TaskProgressCounter todayProgressCounter) {
        this.todayProgressCounter = todayProgressCounter;
    }

    public void setYesterdayProgressCounter(TaskProgressCounter yesterdayProgressCounter) {
        this.yesterdayProgressCounter = yesterdayProgressCounter;
    }

    public void setRecentProgressHistory(List<ProgressHistory> recentProgressHistory) {
        this.recentProgressHistory = recentProgressHistory;
    }

    public void setRunningProgress(String runningProgress) {
        this.runningProgress = runningProgress;
    }

    public void setRunningStartTime(long runningStartTime) {
        this.runningStartTime = runningStartTime;
    }

    /**
     * Compares runningStartTime first, then each object field with a null-safe check in which two
     * nulls count as equal, stopping at the first difference. The result rests on the equals of
     * TaskProgressCounter and of the history list.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SecondProgressDetail)) {
            return false;
        }
        final SecondProgressDetail other = (SecondProgressDetail) o;
        // Lets a subclass that overrides canEqual refuse equality from either side, keeping equals
        // symmetric.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getRunningStartTime() != other.getRunningStartTime()) {
            return false;
        }
        final Object this$todayBeginTime = this.getTodayBeginTime();
        final Object other$todayBeginTime = other.getTodayBeginTime();
        if (this$todayBeginTime == null ? other$todayBeginTime != null
                : !this$todayBeginTime.equals(other$todayBeginTime)) {
            return false;
        }
        final Object this$todayProgressCounter = this.getTodayProgressCounter();
        final Object other$todayProgressCounter = other.getTodayProgressCounter();
        if (this$todayProgressCounter == null ? other$todayProgressCounter != null
                : !this$todayProgressCounter.equals(other$todayProgressCounter)) {
            return false;
        }
        final Object this$yesterdayProgressCounter = this.getYesterdayProgressCounter();
        final Object other$yesterdayProgressCounter = other.getYesterdayProgressCounter();
        if (this$yesterdayProgressCounter == null ? other$yesterdayProgressCounter != null
                : !this$yesterdayProgressCounter.equals(other$yesterdayProgressCounter)) {
            return false;
        }
        final Object this$recentProgressHistory = this.getRecentProgressHistory();
        final Object other$recentProgressHistory = other.getRecentProgressHistory();
        if (this$recentProgressHistory == null ? other$recentProgressHistory != null
                : !this$recentProgressHistory.equals(other$recentProgressHistory)) {
            return false;
        }
        final Object this$runningProgress = this.getRunningProgress();
        final Object other$runningProgress = other.getRunningProgress();
        if (this$runningProgress == null ? other$runningProgress != null
                : !this$runningProgress.equals(other$runningProgress)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SecondProgressDetail;
    }

    /**
     * Multiplies by 59 and adds each field in equals order. A null field adds 43, and the long
     * start time is folded by XOR of its halves, so a start time of 7 adds 7.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $runningStartTime = this.getRunningStartTime();
        result = result * PRIME + (int) ($runningStartTime >>> 32 ^ $runningStartTime);
        final Object $todayBeginTime = this.getTodayBeginTime();
        result = result * PRIME + (($todayBeginTime == null) ? 43 : $todayBeginTime.hashCode());
        final Object $todayProgressCounter = this.getTodayProgressCounter();
        result = result * PRIME + (($todayProgressCounter == null) ? 43 : $todayProgressCounter.hashCode());
        final Object $yesterdayProgressCounter = this.getYesterdayProgressCounter();
        result = result * PRIME + (($yesterdayProgressCounter == null) ? 43 : $yesterdayProgressCounter.hashCode());
        final Object $recentProgressHistory = this.getRecentProgressHistory();
        result = result * PRIME + (($recentProgressHistory == null) ? 43 : $recentProgressHistory.hashCode());
        final Object $runningProgress = this.getRunningProgress();
        result = result * PRIME + (($runningProgress == null) ? 43 : $runningProgress.hashCode());
        return result;
    }

    /**
     * Prints the fields in declaration order, relying on each nested object's own toString.
     */
    @Override
    public String toString() {
        return "SecondProgressDetail(todayBeginTime=" + this.getTodayBeginTime() + ", todayProgressCounter=" + this.getTodayProgressCounter() + ", yesterdayProgressCounter=" + this.getYesterdayProgressCounter() + ", recentProgressHistory=" + this.getRecentProgressHistory() + ", runningProgress=" + this.getRunningProgress() + ", runningStartTime=" + this.getRunningStartTime() + ")";
    }
}
