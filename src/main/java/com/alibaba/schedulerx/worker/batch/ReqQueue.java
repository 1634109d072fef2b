/*
 * Buffers requests for one job instance in a bounded blocking queue and drains them in batches.
 * The constructor only records the capacity. init must run before any other method, because the
 * queue is null until then. setCapacity only affects a queue built by a later init.
 */
package com.alibaba.schedulerx.worker.batch;

import com.google.common.collect.Lists;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReqQueue<T> {

    private BlockingQueue<T> requests;
    private int capacity;
    private static final Logger LOGGER = LogFactory.getLogger(ReqQueue.class);
    private long jobInstanceId;

    public ReqQueue(long jobInstanceId, int capacity) {
        this.jobInstanceId = jobInstanceId;
        this.capacity = capacity;
    }

    public void init() {
        requests = new LinkedBlockingQueue<T>(capacity);
    }

    /**
     * Blocks while the queue is full. A null request is dropped without error, and any failure is
     * logged with the job instance id and rethrown.
     */
    public void submitRequest(T request) throws Exception {
        try {
            if (request != null) {
                requests.put(request);
            }
        } catch (Throwable e) {
            LOGGER.error("add task status request to queue error, jobInstanceId:{}", jobInstanceId,e);
            throw e;
        }
    }

    /**
     * Polls without waiting, so it returns at most batchSize items: fewer once the queue runs dry,
     * and an empty list when it is empty or batchSize is 0.
     */
    public List<T> retrieveRequests(int batchSize) {
        List<T> res = Lists.newLinkedList();
        for (int i = 0; i < batchSize; i++) {
            T request = requests.poll();
            if (request == null) {
                break;
            }
            res.add(request);
        }
        return res;
    }

    public void clear() {
        requests.clear();
    }

    public int size() {
        return requests.size();
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
