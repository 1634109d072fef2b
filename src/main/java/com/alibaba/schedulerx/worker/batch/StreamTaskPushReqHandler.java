/*
 * Pulls queued MasterStartContainerRequests in batches and dispatches each batch, on the inherited
 * thread pool, to the StreamTaskMaster of the instance. A semaphore sized to globalConcurrency
 * bounds how many tasks are in flight. Each batch acquires one permit per request, and permits
 * come back only through release. getBatchSize keeps batches within the free permits.
 * currentBatchNo records the serial number of the last non-failover request that was handled, and
 * allTasksPushed compares against it.
 */
package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.StreamTaskMaster;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * 流计算把task推送给TaskMaster，TaskMaster负责分发的Handler
 */
public class StreamTaskPushReqHandler<T> extends TaskDispatchReqHandler<T> {
    private static final Logger LOGGER = LogFactory.getLogger(StreamTaskPushReqHandler.class);

    /**
     * Holds globalConcurrency permits. A permit is taken per dispatched request and returned only
     * through release.
     */
    private final Semaphore semaphore;
    /**
     * Volatile because dispatch threads write it while allTasksPushed reads it from other threads.
     * It stays null until the first batch finishes.
     */
    private volatile Long currentBatchNo;

    public StreamTaskPushReqHandler(long jobInstanceId, int globalConcurrency, int batchSize,
        ReqQueue<T> queue) {
        super(jobInstanceId, 1, 1, batchSize, queue, "Schedulerx-Batch-Tasks-Dispatch-Thread-",
            "Schedulerx-Batch-Tasks-Retrieve-Thread-");
        this.semaphore = new Semaphore(globalConcurrency);
    }

    public void release(int permits){
        this.semaphore.release(permits);
    }

    public void release(){
        release(1);
    }

    /**
     * workerAddr is not used. The cast assumes the queue holds MasterStartContainerRequest items.
     */
    @Override
    public void process(long jobInstanceId, List<T> reqs, String workerAddr) {
        batchProcessSvc.submit(new BatchTasksDispatchRunnable(jobInstanceId,
            (List<Worker.MasterStartContainerRequest>)reqs));
    }

    private class BatchTasksDispatchRunnable implements Runnable {
        private long jobInstanceId;
        private List<Worker.MasterStartContainerRequest> reqs;

        BatchTasksDispatchRunnable(long jobInstanceId,
                                   List<Worker.MasterStartContainerRequest> reqs) {
            this.jobInstanceId = jobInstanceId;
            this.reqs = reqs;
        }

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                // Blocks this dispatch thread until there is one permit per request. For example,
                // with globalConcurrency 10, 8 tasks in flight and a batch of 5, it waits until 3
                // more permits are released.
                semaphore.acquire(reqs.size());

                // If no master is found, or the master is not a StreamTaskMaster, the resulting
                // exception is caught and only logged below.
                StreamTaskMaster streamTaskMaster = (StreamTaskMaster) taskMasterPool
                    .get(this.jobInstanceId);
                streamTaskMaster.batchDispatchTasks(reqs);
                LOGGER.info("jobInstance={}, batch dispatch cost:{} ms, dispatchSize:{}, size:{}",
                    this.jobInstanceId, (System.currentTimeMillis() - startTime), dispatchSize, reqs.size());
            } catch (Throwable t) {
                LOGGER.error(t);
            }finally {
                // The finally block runs even if dispatch failed. The last non-failover request in
                // the list sets the batch number, and failover requests leave it unchanged.
                for(Worker.MasterStartContainerRequest req : reqs){
                    if (!req.getFailover()) {
                        currentBatchNo = req.getSerialNum();
                    }
                }
                // Decrementing in finally keeps the active runnable count correct when dispatch
                // throws.
                activeRunnableNum.decrementAndGet();
            }
        }
    }

    /**
     * For example, a configured batch size of 500 with 120 free permits gives 120, and with no
     * free permits it gives 0.
     */
    protected int getBatchSize(){
        int batchSize = super.getBatchSize();
        return Math.min(batchSize, semaphore.availablePermits());
    }

    /**
     * Only a batch number strictly lower than the last recorded one counts as fully pushed. With
     * currentBatchNo 7, batch 6 returns true and batch 7 returns false. Before any batch is
     * recorded, the result is false.
     */
    public synchronized boolean allTasksPushed(Long batchNo){
        return currentBatchNo != null && batchNo < currentBatchNo;
    }
}
