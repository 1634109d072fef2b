/*
 * Wraps a bounded LinkedBlockingQueue of MasterStartContainerRequest messages, in which both
 * taking and adding wait at most five seconds.
 */
package com.alibaba.schedulerx.worker.pull;

import com.alibaba.schedulerx.protocol.Worker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingContainerQueue {
    private final BlockingQueue<Worker.MasterStartContainerRequest> queue;

    public BlockingContainerQueue(int capacity) {
        queue = new LinkedBlockingQueue<Worker.MasterStartContainerRequest>(capacity);
    }

    public Worker.MasterStartContainerRequest get() throws InterruptedException{
        // Returns null if nothing arrives within five seconds, so callers must handle null.
        return queue.poll(5, TimeUnit.SECONDS);
    }

    public boolean put(Worker.MasterStartContainerRequest request) throws InterruptedException{
        // Returns false when the queue stays full for five seconds, and the request is then not
        // queued.
        return queue.offer(request, 5, TimeUnit.SECONDS);
    }

    public void clear() {
        queue.clear();
    }

    public int size() {
        return queue.size();
    }
}
