/*
 * Base for batch handlers that dispatch tasks. It passes its thread, batch and queue settings
 * unchanged to BaseReqHandler and adds a dispatch size, which stays 0 until setDispatchSize is
 * called.
 */
package com.alibaba.schedulerx.worker.batch;

public abstract class TaskDispatchReqHandler<T> extends BaseReqHandler<T> {

    protected int dispatchSize;

    public TaskDispatchReqHandler(long jobInstanceId,
                                  int coreBatchThreadNum, int maxBatchThreadNum, int batchSize, ReqQueue<T> queue, String batchProcessThreadName, String batchRetrieveThreadName) {
        super(jobInstanceId, coreBatchThreadNum, maxBatchThreadNum, batchSize, queue, batchProcessThreadName, batchRetrieveThreadName);

    }

    public void setDispatchSize(int dispatchSize) {
        this.dispatchSize = dispatchSize;
    }
}
