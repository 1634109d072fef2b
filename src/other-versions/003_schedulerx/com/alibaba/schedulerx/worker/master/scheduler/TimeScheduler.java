/*
 * Fires time-based plans: callers add TimePlanEntry objects to a shared TimeQueue, and a single
 * background thread polls it about every 100 ms, calling triggerNewCycle on the handler of each
 * entry whose schedule time has passed. init must run before anything fires. Later calls do
 * nothing because of the synchronized INITED check. Entries can be withdrawn by job instance id
 * until they are taken.
 */
package com.alibaba.schedulerx.worker.master.scheduler;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * 负责定时任务的调度
 */
public enum TimeScheduler {
    INSTANCE;

    private TimeQueue timeQueue = new TimeQueue();
    private TimeScanThread scanThread;
    private volatile boolean INITED = false;

    private static final Logger LOGGER = LogFactory.getLogger(TimeScheduler.class);

    public synchronized void init() {
        if (!INITED) {
            scanThread = new TimeScanThread("Schedulerx-TimeScanThread");
            scanThread.start();
            LOGGER.info("TimeScanThread started");
            INITED = true;
        }
    }

    class TimeScanThread extends Thread {
        public TimeScanThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // now is sampled once per pass, so an entry that falls due during a pass waits
                    // for the next pass, up to about 100 ms later.
                    long now = System.currentTimeMillis();
                    while (!timeQueue.isEmpty()) {
                        TimePlanEntry  entry = timeQueue.peek();
                        if (entry != null) {
                            // The inner loop stops at the first head entry that is not yet due, so
                            // entries behind it wait even if they are due.
                            if (entry.getScheduleTimeStamp() <= now) {
                                LOGGER.info("{} time ready", entry);
                                entry = timeQueue.remove();
                                if (entry != null) {
                                    // The head may change between peek and remove if another
                                    // thread adds or removes entries. The entry actually removed
                                    // is therefore checked again, and one that is not yet due is
                                    // put back.
                                    if (entry.getScheduleTimeStamp() <= now) {
                                        submitPlan(entry);
                                    } else {
                                        LOGGER.info("{} time not ready, put back to planQueue", entry);
                                        timeQueue.add(entry);
                                    }
                                }

                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                }

                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    LOGGER.error("", e);
                }
            }
        }
    }

    public void add(TimePlanEntry entry) {
        timeQueue.add(entry);
    }

    public void remove(long jobInstanceId) {
        timeQueue.remove(jobInstanceId);
    }

    private void submitPlan(TimePlanEntry entry) {
        entry.getHandler().triggerNewCycle();
    }
}
