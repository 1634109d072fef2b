/*
 * Akka actor on the worker that starts, kills and destroys task containers when asked by an
 * instance master. A single start runs on the actor thread and replies with the outcome. A batch
 * start replies at once and hands its list to a static pool of starter threads, which report each
 * failed start back to the master as a FAILED task status. Each start builds a container from the
 * request, registers it by unique id, starts the status batch handler and submits it to the
 * container pool. Kill targets one task, or every container whose key carries the job and instance
 * prefix; destroy clears the pool and status handlers of one instance.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.ActorSelection;
import akka.actor.Address;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.alibaba.schedulerx.common.constants.CommonConstants;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.container.Container;
import com.alibaba.schedulerx.worker.container.ContainerFactory;
import com.alibaba.schedulerx.worker.container.ContainerPool;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.util.ContanerUtil;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.schedulerx.worker.log.Logger;

public class ContainerActor extends UntypedActor {

    /**
     * Containers are registered here and submitted for execution; killInstance also edits its map
     * directly.
     */
    private ContainerPool containerPool = ContainerFactory.getContainerPool();
    /**
     * Started per request in startContainer and stopped by job instance id in
     * handleDestroyContainerPool.
     */
    private ContainerStatusReqHandlerPool statusReqBatchHandlerPool = ContainerStatusReqHandlerPool.INSTANCE;
    private static Logger LOGGER = LogFactory.getLogger(ContainerActor.class);
    /**
     * Static, so all ContainerActor instances share these 8 threads. Threads are named
     * Container-Starter-Thread-1, -2 and so on. Because the queue is unbounded, the executor only
     * rejects work after shutdown, and only then does CallerRunsPolicy come into play.
     */
    private static ThreadPoolExecutor containerStarter = new ThreadPoolExecutor(8, 8,
        30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
        new ThreadFactory() {
            private final AtomicInteger nextId = new AtomicInteger(1);
            private final String namePrefix = "Container-Starter-Thread-";

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, namePrefix + nextId.getAndIncrement());
            }
        },
        new ThreadPoolExecutor.CallerRunsPolicy()
    );

    static {
        // Lets even the 8 core threads exit after 30 idle seconds, so the pool holds no threads
        // between batches.
        containerStarter.allowCoreThreadTimeOut(true);
    }

    private LogCollector logCollector = LogCollectorFactory.get();

    public static Props props() {
        return Props.create(ContainerActor.class);
    }

    /**
     * Message types not listed here are dropped without a reply.
     */
    @Override
    public void onReceive(Object message) throws Throwable {
        if (message instanceof Worker.MasterStartContainerRequest) {
            handleStartContainer((Worker.MasterStartContainerRequest)message);
        } else if (message instanceof Worker.MasterBatchStartContainersRequest) {
            handleBatchStartContainers((Worker.MasterBatchStartContainersRequest)message);
        } else if (message instanceof Worker.MasterKillContainerRequest) {
            handleKillContainer((Worker.MasterKillContainerRequest)message);
        } else if (message instanceof Worker.MasterDestroyContainerPoolRequest) {
            handleDestroyContainerPool((Worker.MasterDestroyContainerPoolRequest)message);
        }
    }

    /**
     * The container is created and submitted before the reply is sent, so the sender waits for
     * that work. Any Throwable becomes success=false carrying its message and is also sent to the
     * log collector under the request's unique id. A reply is sent in every case.
     */
    private void handleStartContainer(Worker.MasterStartContainerRequest request) {
        Worker.MasterStartContainerResponse response = null;
        try {
            String uniqueId = startContainer(request);
            response = Worker.MasterStartContainerResponse.newBuilder()
                .setSuccess(true).build();
            // Cost is the milliseconds elapsed since the request's schedule time.
            LOGGER.debug("submit container to containerPool, uniqueId={}, cost={}ms", uniqueId, (System.currentTimeMillis() - request.getScheduleTime()));
        } catch (Throwable e) {
            String uniqueId = IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId());
            response = Worker.MasterStartContainerResponse.newBuilder()
                .setSuccess(false).setMessage(ExceptionUtil.getMessage(e)).build();
            LOGGER.error("handleStartContainer error.", e);
            logCollector.collect(uniqueId, "[ContainerActor-handleStartContainer]container start instance fail.", e);
        }
        getSender().tell(response, getSelf());
    }

    /**
     * Success here only means the batch was queued. A start that fails later is reported to the
     * master through a task status message, not through this reply.
     */
    private void handleBatchStartContainers(Worker.MasterBatchStartContainersRequest request) {
        LOGGER.info("jobInstanceId={}, batch start containers, size:{}", request.getJobInstanceId(), request.getStartReqsCount());
        containerStarter.submit(new ContainerStartRunnable(request));
        Worker.MasterBatchStartContainersResponse response = Worker.MasterBatchStartContainersResponse.newBuilder()
                .setSuccess(true)
                .build();
        getSender().tell(response, getSelf());
    }

    /**
     * Inner class, so it calls the enclosing actor's startContainer and logCollector from a
     * starter thread rather than the actor thread.
     */
    private class ContainerStartRunnable implements Runnable {

        private Worker.MasterBatchStartContainersRequest request;

        ContainerStartRunnable(Worker.MasterBatchStartContainersRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Requests run in list order. The catch is per request, so one failed start does not
            // stop the rest of the batch.
            for (Worker.MasterStartContainerRequest req : request.getStartReqsList()) {
                try {
                    String uniqueId = startContainer(req);
                    LOGGER.debug("submit container to containerPool, uniqueId={}, cost={}ms", uniqueId, (System.currentTimeMillis() - req.getScheduleTime()));
                } catch (Throwable e) {
                    String uniqueId = IdUtil.getUniqueId(req.getJobId(), request.getJobInstanceId(), req.getTaskId());
                    logCollector.collect(uniqueId, "[ContainerActor-handleStartContainer]container start instance fail.", e);
                    // report the failed task status to the instance master
                    Worker.ContainerReportTaskStatusRequest.Builder resultBuilder = Worker.ContainerReportTaskStatusRequest.newBuilder();
                    resultBuilder.setJobId(req.getJobId());
                    resultBuilder.setJobInstanceId(req.getJobInstanceId());
                    resultBuilder.setTaskId(req.getTaskId());
                    resultBuilder.setStatus(TaskStatus.FAILED.getValue());
                    // The worker address is host:port of the actor system's default address and
                    // tells the master which worker the failed task was on.
                    Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
                    String workerAddr = address.host().get() + ":" + address.port().get();
                    resultBuilder.setWorkerAddr(workerAddr);
                    resultBuilder.setWorkerId(WorkerIdGenerator.get());
                    if (null != req.getTaskName()) {
                        resultBuilder.setTaskName(req.getTaskName());
                    }
                    // The report goes straight to the instance master path carried in the request,
                    // not back to the sender of the batch.
                    ActorSelection masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(req.getInstanceMasterAkkaPath());
                    // A null sender means the master cannot reply to this report.
                    masterActorSelection.tell(resultBuilder.build(), null);
                }
            }
        }
    }


    /**
     * Returns the unique id even when the factory gives no container, so both callers then count
     * the start as successful. The container is put in the pool before submission, so a kill for
     * its unique id can find it as soon as it is submitted.
     */
    private String startContainer(Worker.MasterStartContainerRequest request) throws Exception {
        String uniqueId = IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId());
        LOGGER.debug("handleStartContainer, uniqueId={}, cost={}ms", uniqueId, (System.currentTimeMillis() - request.getScheduleTime()));
        JobContext context = ContanerUtil.convert2JobContext(request);
        Container container = ContainerFactory.create(context);
        if (container != null) {
            containerPool.put(context.getUniqueId(), container);
            statusReqBatchHandlerPool.startHandler(request);
            // Falls back to the common default when the request leaves the consumer count unset.
            int consumerNum = request.hasConsumerNum() ? request.getConsumerNum() : CommonConstants.DEFAULT_XATTRS_CONSUMERSIZE;
            containerPool.submit(context.getJobId(), context.getJobInstanceId(), context.getTaskId(), container, consumerNum);
        } else {
            LOGGER.warn("Container is null, uniqueId={}.", uniqueId);
        }
        return uniqueId;
    }

    /**
     * A request with a task id kills that one container. A request without one kills the whole
     * instance. Killing a task whose container is not in the pool still replies success.
     */
    private void handleKillContainer(Worker.MasterKillContainerRequest request) {
        long jobId = request.getJobId();
        long jobInstanceId = request.getJobInstanceId();
        String uniqueIdToLogger = "";
        Worker.MasterKillContainerResponse response;

        try {
            if (request.hasTaskId()) {
                // kill task level
                long taskId = request.getTaskId();
                String uniqueId = IdUtil.getUniqueId(jobId, jobInstanceId, taskId);
                if (containerPool.contain(uniqueId)) {
                    Container container = containerPool.get(uniqueId);
                    container.kill();
                }
                uniqueIdToLogger = uniqueId;
                LOGGER.info("kill task container success, uniqueId={}", uniqueIdToLogger);
            } else {
                // kill instance level
                uniqueIdToLogger = IdUtil.getUniqueIdWithoutTask(jobId, jobInstanceId);
                // Removes every container of the instance from the pool map, then runs the pool's
                // instance-level destroy.
                killInstance(jobId, jobInstanceId);
                LOGGER.info("kill instance success, uniqueId:{}", uniqueIdToLogger);
            }

            response = Worker.MasterKillContainerResponse.newBuilder().setSuccess(true).build();
            logCollector.collect(uniqueIdToLogger, "[ContainerActor-handleKillContainer]container kill instance success.");
        } catch (Throwable t) {
            LOGGER.error("kill container exception", t);
            logCollector.collect(uniqueIdToLogger, "[ContainerActor-handleKillContainer]container kill instance fail.", t);
            response = Worker.MasterKillContainerResponse.newBuilder().setSuccess(false).setMessage(ExceptionUtil.getMessage(t)).build();
        }
        getSender().tell(response, getSelf());
    }

    /**
     * Echoing the request's delivery id lets the master match this reply to its request. The reply
     * is always success=true.
     */
    private void handleDestroyContainerPool(Worker.MasterDestroyContainerPoolRequest request) {
        LOGGER.debug("handleDestroyContainerPool from {}, uniqueId={}", getSender().path().address(), request.getJobInstanceId());
        containerPool.destroyByInstance(request.getJobInstanceId());
        statusReqBatchHandlerPool.stop(request.getJobInstanceId());
        Worker.MasterDestroyContainerPoolResponse response = Worker.MasterDestroyContainerPoolResponse.newBuilder().setSuccess(true).setDeliveryId(request.getDeliveryId()).build();
        getSender().tell(response, getSelf());
    }

    /**
     * Matches keys by the prefix jobId_jobInstanceId_. For example, job 12 with instance 345 gives
     * "12_345_", which matches a key "12_345_7". Because of the trailing underscore, it does not
     * match "12_3456_7".
     */
    private void killInstance(long jobId, long jobInstanceId) {
        Map<String, Container> containerMap = containerPool.getContainerMap();
        String prefixKey = jobId + "_" + jobInstanceId + "_";
        Iterator<Map.Entry<String, Container>> it = containerMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Container> entry = it.next();
            String uniqueId = entry.getKey();
            Container container = entry.getValue();
            if (uniqueId.startsWith(prefixKey)) {
                container.kill();
                // Removing through the iterator is the supported way to drop map entries during
                // the loop.
                it.remove();
            }
        }
        // Runs after the matching entries are killed and removed, so the pool's instance cleanup
        // happens last.
        containerPool.destroyByInstance(jobInstanceId);
    }
}
