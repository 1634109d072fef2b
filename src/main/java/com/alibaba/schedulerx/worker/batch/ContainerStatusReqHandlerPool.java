/*
 * Keeps one ContainerStatusReqHandler per id, in a concurrent map inside an enum singleton. The id
 * is the job instance id, or 0 when the shared container pool is enabled. Handlers are registered
 * and started once through start, fed task status reports through submitReq, and stopped and
 * removed through stop. startHandler builds the handler's request queue with a capacity of 100000.
 */
package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.WorkerConfigUtil;

import java.util.Map;

public enum ContainerStatusReqHandlerPool {
    INSTANCE;
    private static final Logger LOGGER = LogFactory.getLogger(ContainerStatusReqHandlerPool.class);

    /**
     * Keyed by job instance id, or by 0 for the single handler used with the shared container
     * pool.
     */
    private Map<Long, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>> handlers = Maps
        .newConcurrentMap();

    public void start(long jobInstanceId, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest> reqHandler) {
        // The unlocked check skips the lock when a handler already exists. The second check under
        // the lock stops two racing callers from both storing and starting a handler. If the id is
        // already present, the handler passed in is neither stored nor started.
        if (!handlers.containsKey(jobInstanceId)) {
            synchronized (this) {
                if (!handlers.containsKey(jobInstanceId)) {
                    handlers.put(jobInstanceId, reqHandler);
                    reqHandler.start();
                }
            }
        }
    }

    /**
     * Starts, unless it runs already, the handler that the container of this task reports through:
     * the one of its instance, or with the shared container pool the one handler 0.
     */
    public void startHandler(Worker.MasterStartContainerRequest request) {
        // For example, job instance 42 gets handler id 42 normally, but handler id 0 when the
        // shared pool is enabled, so every instance then reports through one handler.
        long handlerId = WorkerConfigUtil.isEnableShareContainerPool() ? 0 : request.getJobInstanceId();
        // This check is not locked, so two callers may each build a queue and a handler, but start
        // keeps only the first one for the id.
        if (!contains(handlerId)) {
            ReqQueue<Worker.ContainerReportTaskStatusRequest> reqQueue =
                new ReqQueue<Worker.ContainerReportTaskStatusRequest>(handlerId, 100000);
            reqQueue.init();
            // The new handler is given the Akka path of the instance master taken from this
            // request.
            start(handlerId, new ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>(handlerId, 1, 1,
                3000, reqQueue, request.getInstanceMasterAkkaPath()));
        }
    }

    /**
     * The handler is stopped before it is removed. This method does not take the lock used by
     * start.
     */
    public void stop(long jobInstanceId) {
        if (handlers.containsKey(jobInstanceId)) {
            handlers.get(jobInstanceId).stop();
            handlers.remove(jobInstanceId);
        }
    }

    public boolean contains(long jobInstanceId) {
        return handlers.containsKey(jobInstanceId);
    }

    /**
     * Returns false when no handler exists for the id, for example after stop, or when submitting
     * throws. The exception is logged here and not propagated.
     */
    public boolean submitReq(long jobInstanceId, final Worker.ContainerReportTaskStatusRequest request) {
        boolean success = true;
        try {
            ContainerStatusReqHandler handler = handlers.get(jobInstanceId);
            if (handler == null) {
                LOGGER.warn("Report task status failed: handler is not exist, JobInstanceId={} maybe has been destroyed, uniqueId:{}_{}_{}", jobInstanceId, request.getJobId(),request.getJobInstanceId(),request.getTaskId()
                    );
                return false;
            }
            handler.submitRequest(request);
        } catch (Throwable ex) {
            success = false;
            LOGGER.error("JobInstanceId={}, Container buffer status req error, uniqueId:{}_{}_{}",
                jobInstanceId, request.getJobId(),request.getJobInstanceId(),request.getTaskId(), ex);
        }
        return success;
    }

    /**
     * Returns the live map itself, so callers see and affect later registrations.
     */
    public Map<Long, ContainerStatusReqHandler<Worker.ContainerReportTaskStatusRequest>> getHandlers() {
        return handlers;
    }
}
