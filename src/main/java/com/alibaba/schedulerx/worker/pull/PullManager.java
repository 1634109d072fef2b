package com.alibaba.schedulerx.worker.pull;

import com.alibaba.schedulerx.common.constants.CommonConstants;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.container.Container;
import com.alibaba.schedulerx.worker.container.ContainerFactory;
import com.alibaba.schedulerx.worker.container.ContainerPool;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.MapTaskMaster;
import com.alibaba.schedulerx.worker.util.ContanerUtil;

import java.util.Map;

/**
 * Pull model on this worker: for each job instance a PullThread takes pages of tasks from the
 * instance's master into a BlockingContainerQueue, and consumerSize consumer threads run them one
 * at a time each. It starts with the first task of the instance that runs here.
 */
public enum PullManager {
    INSTANCE;

    private static final Logger LOGGER = LogFactory.getLogger(PullManager.class);

    private Map<Long, Puller> pullers = Maps.newConcurrentMap();

    /**
     * Starts pulling for the instance of this task if its job is in the pull model; a new serial
     * number (next cycle of a second-level job) is passed to the running pull thread.
     */
    public synchronized void initPullThread(JobContext context) {
        if (!MapTaskMaster.isPullModel(context.getXAttrs())) {
            return;
        }
        long jobInstanceId = context.getJobInstanceId();
        Puller puller = pullers.get(jobInstanceId);
        if (puller != null) {
            if (puller.pullThread.getSerialNum() != context.getSerialNum()) {
                puller.pullThread.setSerialNum(context.getSerialNum());
            }
            return;
        }
        String xattrs = context.getXAttrs();
        int pageSize = MapTaskMaster.getXAttrsInt(xattrs, "pageSize", CommonConstants.DEFAULT_XATTRS_PAGESIZE);
        int queueSize = MapTaskMaster.getXAttrsInt(xattrs, "queueSize", CommonConstants.DEFAULT_XATTRS_QUEUESIZE);
        int consumerSize = MapTaskMaster.getXAttrsInt(xattrs, "consumerSize",
            CommonConstants.DEFAULT_XATTRS_CONSUMERSIZE);
        puller = new Puller(context, pageSize, queueSize, consumerSize);
        pullers.put(jobInstanceId, puller);
        puller.start();
        LOGGER.info("jobInstanceId={} starts pulling, pageSize={}, queueSize={}, consumerSize={}", jobInstanceId,
            pageSize, queueSize, consumerSize);
    }

    /**
     * The master has no more tasks for this worker: pulling stops, the tasks already pulled still
     * run.
     */
    public void stop(long jobInstanceId) {
        Puller puller = pullers.remove(jobInstanceId);
        if (puller != null) {
            puller.stop(false);
            LOGGER.info("jobInstanceId={} stops pulling", jobInstanceId);
        }
    }

    /**
     * The master cannot be reached: pulling stops and the tasks pulled but not started are dropped.
     */
    public void crash(long jobInstanceId) {
        Puller puller = pullers.remove(jobInstanceId);
        if (puller != null) {
            puller.stop(true);
            LOGGER.warn("jobInstanceId={} pulling crashed", jobInstanceId);
        }
    }

    private static class Puller {
        private final BlockingContainerQueue queue;
        private final PullThread pullThread;
        private final Thread[] consumers;
        private volatile boolean running = true;

        Puller(JobContext context, int pageSize, int queueSize, int consumerSize) {
            this.queue = new BlockingContainerQueue(queueSize);
            this.pullThread = new PullThread(context.getJobInstanceId(), context.getSerialNum(), pageSize,
                context.getInstanceMasterActorPath(), queue);
            this.consumers = new Thread[consumerSize];
            for (int i = 0; i < consumerSize; i++) {
                consumers[i] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        consume();
                    }
                }, "Schedulerx-PullConsumer-" + context.getJobInstanceId() + "-" + i);
            }
        }

        void start() {
            pullThread.start();
            for (Thread consumer : consumers) {
                consumer.start();
            }
        }

        void stop(boolean dropQueued) {
            pullThread.stopRunning();
            if (dropQueued) {
                queue.clear();
            }
            running = false;
        }

        /**
         * Runs the pulled tasks in this thread, one after the other, until pulling stopped and the
         * queue is empty.
         */
        private void consume() {
            ContainerPool containerPool = ContainerFactory.getContainerPool();
            while (running || queue.size() > 0) {
                Worker.MasterStartContainerRequest request = null;
                try {
                    request = queue.get();
                    if (request == null) {
                        continue;
                    }
                    JobContext context = ContanerUtil.convert2JobContext(request);
                    ContainerStatusReqHandlerPool.INSTANCE.startHandler(request);
                    Container container = ContainerFactory.create(context);
                    containerPool.put(context.getUniqueId(), container);
                    container.start();
                } catch (InterruptedException e) {
                    break;
                } catch (Throwable e) {
                    LOGGER.error("run pulled task failed, request={}", request, e);
                }
            }
        }
    }
}
