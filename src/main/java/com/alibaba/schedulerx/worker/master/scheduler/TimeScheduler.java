/*
 * Process-wide singleton that holds delayed plan entries and fires each one once its timestamp
 * passes. add and remove work at any time, but nothing fires until init starts the single scan
 * thread. Every 100 ms that thread takes all due entries from the queue and calls each entry's
 * handler triggerNewCycle on the same thread.
 */
package com.alibaba.schedulerx.worker.master.scheduler;

import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * 延迟调度执行，到期后从队列中取出并执行submitPlan函数
 *
 */
public enum TimeScheduler {
    INSTANCE;

    private TimeQueue timeQueue;
    private TimeScanThread scanThread;
    private volatile boolean INITED = false;

    private static final Logger LOGGER = LogFactory.getLogger(TimeScheduler.class);

    TimeScheduler() {
        this.timeQueue = new TimeQueue();
    }

    /**
     * 启动扫描线程，只启动一次
     */
    public synchronized void init() {
        // Later calls do nothing, so only one scan thread is started.
        if (!INITED) {
            this.scanThread = new TimeScanThread("Schedulerx-TimeScanThread");
            scanThread.start();
            LOGGER.info("TimeScanThread started");
            INITED = true;
        }
    }

    /**
     * 轮询，一旦延迟时间到了就执行
     */
    class TimeScanThread extends Thread {

        public TimeScanThread(String name) {
            super(name);
        }

        public void run() {
            while (true) {
                try {
                    // Time is read once per pass, so entries that fall due during the drain wait
                    // for the next pass, about 100 ms later.
                    long now = System.currentTimeMillis();
                    while (!timeQueue.isEmpty()) {
                        TimePlanEntry entry = TimeScheduler.this.timeQueue.peek();
                        if (entry != null) {
                            // The queue is in timestamp order, so the first entry still in the
                            // future ends the pass.
                            if (entry.getScheduleTimeStamp() <= now) {
                                LOGGER.info("{} time ready", entry);
                                TimeScheduler.this.timeQueue.remove();
                                submitPlan(entry);
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // The entry whose handler threw has already been removed and is not retried;
                    // the other due entries wait for the next pass.
                    LOGGER.error("", e);
                }

                // 每100ms扫描一下
                try {
                    Thread.sleep(100);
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
        // 提交执行
        entry.getHandler().triggerNewCycle();
    }
}
