/*
 * Counts one worker's tasks as they move from pulled to running and then to success or failed,
 * plus a total that only decrementRunning lowers. Each synchronized method moves a task between
 * two counters as one locked step and stops the source counter at zero. incrementTotal,
 * incrementPulled and decrementRunning take no lock, so they can interleave with those moves.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.concurrent.atomic.AtomicInteger;

public class WorkerProgressCounter {
    private final String workerAddr;
    private AtomicInteger total = new AtomicInteger(0);
    private AtomicInteger pulled = new AtomicInteger(0);
    private AtomicInteger running = new AtomicInteger(0);
    private AtomicInteger success = new AtomicInteger(0);
    private AtomicInteger failed = new AtomicInteger(0);
    private String traceId;

    public WorkerProgressCounter(String workerAddr) {
        this.workerAddr = workerAddr;
    }

    public void incrementTotal() {
        total.incrementAndGet();
    }

    public void incrementPulled() {
        pulled.incrementAndGet();
    }

    /**
     * Moves one task from pulled to running. If pulled is already zero, only running grows: pulled
     * 0 and running 2 become pulled 0 and running 3.
     */
    public synchronized void incrementRunning() {
        if (pulled.get() > 0) {
            pulled.decrementAndGet();
        }
        running.incrementAndGet();
    }

    /**
     * Removes taskNum from both running and total with no lock and no floor at zero. With running
     * 1, total 3 and taskNum 2, the result is running -1 and total 1.
     */
    public void decrementRunning(int taskNum) {
        running.addAndGet(-taskNum);
        total.addAndGet(-taskNum);
    }

    /**
     * Moves one task from running to success. Running stays at zero rather than going negative, so
     * a success reported without a matching start still counts.
     */
    public synchronized void incrementSuccess() {
        if (running.get() > 0) {
            running.decrementAndGet();
        }
        success.incrementAndGet();
    }

    /**
     * Reverses one success and stops at zero. Running and total are not restored.
     */
    public synchronized void decrementSuccess() {
        if (success.get() > 0) {
            success.decrementAndGet();
        }
    }

    /**
     * Same move as incrementSuccess, but into failed.
     */
    public synchronized void incrementFailed() {
        if (running.get() > 0) {
            running.decrementAndGet();
        }
        failed.incrementAndGet();
    }

    public synchronized void decrementFailed() {
        if (failed.get() > 0) {
            failed.decrementAndGet();
        }
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getWorkerAddr() {
        return workerAddr;
    }

    public int getRunning() {
        return running.get();
    }

    public int getSuccess() {
        return success.get();
    }

    public int getFailed() {
        return failed.get();
    }

    public int getTotal() {
        return total.get();
    }
}
