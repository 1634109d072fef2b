/*
 * Runs a producer-consumer loop for each job instance. Callers push items with submitRequest into
 * a ReqQueue, and a daemon retrieve thread drains them and hands lists to the subclass. The
 * subclass does the work on the thread pool that start builds. activeRunnableNum is shared between
 * the loop and the subclass runnables: the loop raises it before each process call and relies on
 * the subclass to lower it. Batches flow only after start, and a second start while running
 * returns at once.
 */
package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers requests of one job instance in a queue. A retrieve thread takes them out in batches of
 * at most getBatchSize() and hands each batch to process, with at most maxBatchThreadNum batches
 * in work at a time. A process implementation runs the batch on batchProcessSvc and decrements
 * activeRunnableNum when the batch is done.
 */
public abstract class BaseReqHandler<T> {

    private static final Logger LOGGER = LogFactory.getLogger(BaseReqHandler.class);

    /**
     * Pause of the retrieve thread when the queue gives nothing or all batch threads are busy.
     */
    private static final long RETRIEVE_INTERVAL_MS = 100;

    protected long jobInstanceId;
    private int coreBatchThreadNum;
    private int maxBatchThreadNum;
    private int batchSize;
    private ReqQueue<T> reqsQueue;
    private String batchProcessThreadName;
    private String batchRetrieveThreadName;

    protected ThreadPoolExecutor batchProcessSvc;
    /**
     * Counts batches handed to process that are not yet done. The loop raises it, and the subclass
     * runnable or the loop's own catch lowers it.
     */
    protected AtomicInteger activeRunnableNum = new AtomicInteger(0);
    protected TaskMasterPool taskMasterPool = TaskMasterPool.INSTANCE;

    private Thread batchRetrieveThread;
    /**
     * Volatile so the retrieve thread sees the write made by stop without taking the lock.
     */
    private volatile boolean running = false;

    public BaseReqHandler(long jobInstanceId, int coreBatchThreadNum, int maxBatchThreadNum, int batchSize,
                          ReqQueue<T> queue, String batchProcessThreadName, String batchRetrieveThreadName) {
        this.jobInstanceId = jobInstanceId;
        this.coreBatchThreadNum = coreBatchThreadNum;
        this.maxBatchThreadNum = maxBatchThreadNum;
        this.batchSize = batchSize;
        this.reqsQueue = queue;
        this.batchProcessThreadName = batchProcessThreadName;
        this.batchRetrieveThreadName = batchRetrieveThreadName;
    }

    /**
     * Handles one batch taken from the queue.
     */
    public abstract void process(long jobInstanceId, List<T> reqs, String workerAddr);

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // Core threads time out after 30 idle seconds (see allowCoreThreadTimeOut below), so an
        // idle handler holds no threads. The work queue is unbounded, so the pool does not grow
        // past coreBatchThreadNum.
        batchProcessSvc = new ThreadPoolExecutor(coreBatchThreadNum, maxBatchThreadNum, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                private final AtomicInteger index = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable runnable) {
                    // Each name joins the prefix, the instance id, a dash and a running index,
                    // e.g. prefix + "42-0", then prefix + "42-1".
                    return new Thread(runnable, batchProcessThreadName + jobInstanceId + "-" + index.getAndIncrement());
                }
            });
        batchProcessSvc.allowCoreThreadTimeOut(true);

        batchRetrieveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        List<T> reqs = null;
                        // While every slot is taken, nothing is retrieved. With max 1 and one
                        // batch in work, the loop only sleeps until that runnable finishes.
                        if (activeRunnableNum.get() < maxBatchThreadNum) {
                            // Read on every pass because subclasses may override it; a size of
                            // zero or less also makes the loop sleep.
                            int size = getBatchSize();
                            if (size > 0) {
                                reqs = reqsQueue.retrieveRequests(size);
                            }
                        }
                        if (reqs == null || reqs.isEmpty()) {
                            // If stop interrupts the thread during this sleep,
                            // InterruptedException breaks the loop.
                            Thread.sleep(RETRIEVE_INTERVAL_MS);
                            continue;
                        }
                        // Counted before process, because process may return as soon as the batch
                        // is queued.
                        activeRunnableNum.incrementAndGet();
                        try {
                            process(jobInstanceId, reqs, SchedulerxWorker.WORKER_ADDR);
                        } catch (Throwable e) {
                            // No runnable will lower the count when process throws, so it is
                            // undone here. The rethrown error is logged below and the loop goes
                            // on.
                            activeRunnableNum.decrementAndGet();
                            throw e;
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Throwable e) {
                        LOGGER.error("jobInstanceId={}, batch retrieve error", jobInstanceId, e);
                    }
                }
            }
        }, batchRetrieveThreadName + jobInstanceId);
        // Daemon, so this thread alone does not keep the JVM alive.
        batchRetrieveThread.setDaemon(true);
        batchRetrieveThread.start();
    }

    /**
     * Stops the retrieve thread and the batch threads; requests still queued are dropped.
     */
    public synchronized void stop() {
        // Cleared first, so the loop exits at its next check even if the interrupt does not land
        // in a sleep.
        running = false;
        if (batchRetrieveThread != null) {
            batchRetrieveThread.interrupt();
        }
        if (batchProcessSvc != null) {
            // shutdown lets batches already submitted run but accepts no new ones.
            batchProcessSvc.shutdown();
        }
        reqsQueue.clear();
    }

    public void submitRequest(T request) throws Exception {
        reqsQueue.submitRequest(request);
    }

    protected int getBatchSize() {
        return batchSize;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }
}
