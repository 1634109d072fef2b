/*
 * Holds delayed plan entries in a priority queue ordered by schedule timestamp, earliest first,
 * alongside a concurrent set that blocks duplicates; each add, removal and clear updates both. A
 * consumer peeks the head to check its time, then calls remove() to take it.
 */
package com.alibaba.schedulerx.worker.master.scheduler;

import com.google.common.collect.Sets;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * 延迟执行队列
 *
 */
public class TimeQueue {
    private Queue<TimePlanEntry> timeQueue = new PriorityBlockingQueue<TimePlanEntry>(100, new Comparator<TimePlanEntry>() {
        @Override
        public int compare(TimePlanEntry o1, TimePlanEntry o2) {
            return Long.compare(o1.getScheduleTimeStamp(), o2.getScheduleTimeStamp());
        }
    });
    private Set<TimePlanEntry> timeSet = Sets.newConcurrentHashSet();

    private static final Logger LOGGER = LogFactory.getLogger(TimeQueue.class);

    /**
     * Set insertion decides: if another thread adds the same entry between contains and add, add
     * returns false, so only one caller enqueues it.
     */
    public void add(TimePlanEntry timePlanEntry) {
        if (!timeSet.contains(timePlanEntry)) {
            if (timeSet.add(timePlanEntry)) {
                timeQueue.add(timePlanEntry);
                LOGGER.info("timeQueue add plan={}", timePlanEntry);
            } else {
                LOGGER.warn("plan={} is existed in timeQueue", timePlanEntry);
            }
        } else {
            LOGGER.warn("plan={} is existed in timeQueue", timePlanEntry);
        }
    }

    /**
     * Drops every entry with this job instance id from both collections, not only the first one;
     * an unknown id does nothing.
     */
    public void remove(long jobInstanceId) {
        Iterator<TimePlanEntry> it = timeQueue.iterator();
        while (it.hasNext()) {
            TimePlanEntry planEntry = it.next();
            if (planEntry.getJobInstanceId() == jobInstanceId) {
                it.remove();
                timeSet.remove(planEntry);
                LOGGER.info("planEntry={} removed, event.getTriggerType()!=null", planEntry);
            }
        }
    }

    public TimePlanEntry peek() {
        return timeQueue.peek();
    }

    /**
     * Throws NoSuchElementException on an empty queue, so check isEmpty or peek first.
     */
    public TimePlanEntry remove() {
        TimePlanEntry planEntry = timeQueue.remove();
        timeSet.remove(planEntry);
        return planEntry;
    }

    public boolean isEmpty() {
        return timeQueue.isEmpty();
    }

    public int size() {
        return timeQueue.size();
    }

    public void clear() {
        timeQueue.clear();
        timeSet.clear();
    }
}
