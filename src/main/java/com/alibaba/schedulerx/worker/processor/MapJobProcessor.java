/*
 * Splits a list of sub-task objects into pages, serializes each object with Hessian and sends each
 * page as a map request to the task master of the current job instance. It uses the in-process
 * MapTaskMaster from TaskMasterPool when this worker holds one, and otherwise waits on the
 * master's Akka actor. Pages go out one at a time, and the first failed response ends the call.
 * The outcome comes back as a ProcessResult: true only after every page is accepted, otherwise
 * false with the error text.
 */
package com.alibaba.schedulerx.worker.processor;

import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import org.apache.commons.collections.CollectionUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.container.ContainerFactory;
import com.alibaba.schedulerx.worker.discovery.GroupManager;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.master.MapTaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * 声明复合任务分片，开发者需要继承MapJobProcessor，调用map函数分发子任务。
 */
public abstract class MapJobProcessor extends JavaProcessor {

    /**
     * Failure messages and stack traces are also sent here, keyed by app group id and unique id,
     * so they show up outside the local log.
     */
    private LogCollector logCollector = LogCollectorFactory.get();
    private static final Logger LOGGER = LogFactory.getLogger(MapJobProcessor.class);

    /**
     * Upper bound that the timeout handler checks against its per-page retry counter.
     */
    private static final Integer MAX_RETRY_COUNT = 3;

    public ProcessResult map(List<? extends Object> taskList, String taskName) {
        ProcessResult result = new ProcessResult(false);

        // get task related info from context
        JobContext context = ContainerFactory.getContainerPool().getContext();

        ActorSelection masterAkkaSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
        if (masterAkkaSelection == null) {
            String errMsg = "get taskMaster akka path error, path=" + context.getInstanceMasterActorPath();
            LOGGER.error(errMsg);
            result.setResult(errMsg);
            return result;
        }

        if (CollectionUtils.isEmpty(taskList)) {
            result.setResult("task list is empty");
            return result;
        }

        // The page size must be positive, because it is used as a divisor below before the try
        // block.
        int batchSize = ConfigUtil.getWorkerConfig().getInt("worker.map.page.size", 1000);

        int size = taskList.size();
        LOGGER.info("map task list, jobInstanceId={}, taskName={}, size={}, batchSize={}", context.getJobInstanceId(), taskName, size, batchSize);

        int quotient = size / batchSize;
        int remainder = size % batchSize;
        // Rounds the page count up, so 2500 tasks with a page size of 1000 give quotient 2 and
        // remainder 500, which makes 3 pages.
        int batchNumber = remainder > 0 ? quotient + 1 : quotient;

        List<Worker.WorkerMapTaskRequest.Builder> builders = Lists.newArrayList();

        for(int i = 0; i < batchNumber; i++)
            builders.add(Worker.WorkerMapTaskRequest.newBuilder());

        int position = 0;

        // The limit applies to each serialized task, not to a whole page, and defaults to 64 KiB.
        int maxTaskBodySize = ConfigUtil.getWorkerConfig().getInt("task.body.size.max", 64 * 1024);

        try {
            // Every task is validated and serialized before any page is sent, so a bad or
            // oversized task fails the whole call with nothing dispatched.
            for (Object task: taskList) {
                checkTaskObject(task);
                // Integer division assigns consecutive tasks to the same page, so with a page size
                // of 1000, tasks 0–999 go to page 0 and tasks 2000–2499 go to page 2.
                int builderPosition = position++ / batchSize;
                byte[] taskBody = HessianUtil.toBytes(task);
                if (taskBody.length > maxTaskBodySize) {
                    throw new IOException("taskBody size more than " + maxTaskBodySize + "B!");
                }
                builders.get(builderPosition)
                        .addTaskBody(ByteString.copyFrom(taskBody));
            }

            position = 0;
            // Pages are sent strictly in order. If a later page fails, the pages already accepted
            // stay with the master.
            for (Worker.WorkerMapTaskRequest.Builder builder : builders) {

                builder.setJobId(context.getJobId())
                        .setJobInstanceId(context.getJobInstanceId())
                        .setTaskId(context.getTaskId())
                        .setTaskName(taskName);


                Worker.WorkerMapTaskResponse response = null;
                int retryCount = 0;
                //only retry for timeout
                try {
                    // When the master for this instance lives in this worker, the request is
                    // handled directly and skips the Akka round trip. Otherwise the call waits up
                    // to 30 for the actor's reply.
                    TaskMaster taskMaster = TaskMasterPool.INSTANCE.get(context.getJobInstanceId());
                    if(taskMaster != null && taskMaster instanceof MapTaskMaster){
                        response = handleMapTask(taskMaster, builder.build());
                    }else{
                        response = (Worker.WorkerMapTaskResponse) FutureUtils
                                .awaitResult(masterAkkaSelection, builder.build(), 30);
                    }
                } catch (TimeoutException e) {
                    LOGGER.warn("JobInstanceId={} WorkerMapTaskRequest dispatch timeout.", context.getJobInstanceId(), e);
                    // On a timeout, the handler waits 10 s, resolves the actor path again and
                    // resends through Akka once. A second timeout from that resend is not caught
                    // here and goes to the outer handler.
                    if(retryCount < MAX_RETRY_COUNT) {
                        Thread.sleep(10*1000);
                        masterAkkaSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
                        response = (Worker.WorkerMapTaskResponse) FutureUtils
                                .awaitResult(masterAkkaSelection, builder.build(), 30);
                        ++ retryCount;
                    } else {
                        throw e;
                    }
                }

                if (!response.getSuccess()) {
                    LOGGER.error(response.getMessage());
                    logCollector.collect(context.getAppGroupId(), context.getUniqueId(), response.getMessage());
                    result.setResult(response.getMessage());
                    return result;
                } else {
                    // Clears the slot of a page that was accepted, so its serialized bodies are no
                    // longer reachable through the list.
                    builders.set(position++, null);
                    // The master can report overload, and then the loop pauses 10 s before the
                    // next page.
                    if (response.hasOverload() && response.getOverload()) {
                        int sleepTime = 10;
                        LOGGER.warn("Task Master is busy, sleeping a while {}s...", sleepTime);
                        Thread.sleep(sleepTime * 1000);
                    }
                }
            }
            result.setStatus(true);
        } catch (Throwable e) {
            LOGGER.error("JobInstanceId={} WorkerMapTaskRequest dispatch error.", context.getJobInstanceId(), e);
            logCollector.collect(context.getAppGroupId(), context.getUniqueId(), ExceptionUtil.getTrace(e));
            result.setResult(ExceptionUtil.getMessage(e));
        }
        return result;
    }

    /**
     * Runs only for groups on the advanced version and only checks BizSubTask objects. A label map
     * may hold at most 3 entries, with keys up to 60 characters and values up to 180. A violation
     * throws a RuntimeException, which map turns into a failed result.
     */
    private void checkTaskObject(Object taskObject) {

        JobContext context = ContainerFactory.getContainerPool().getContext();
        boolean isAdvancedVersion = GroupManager.INSTANCE.isAdvancedVersion(context.getGroupId());
        if(isAdvancedVersion) {
            if (taskObject instanceof BizSubTask) {
                BizSubTask bizSubTask = ((BizSubTask)taskObject);
                Map<String, String> labelMap = bizSubTask.labelMap();
                if (labelMap.size() > 3) {
                    throw new RuntimeException("label map size can't beyond 3.");
                }
                for (Map.Entry<String, String> entry : labelMap.entrySet()) {
                    if (entry.getKey().length() > 60 || entry.getValue().length() > 180) {
                        LOGGER.error("Job instance={} label map<{}, {}> content can't beyond max size(60,180).", context.getJobInstanceId(),
                                entry.getKey().length(), entry.getValue());
                        throw new RuntimeException("label map content can't beyond max size(60,180).");
                    }
                }
            }
        }
    }

    /**
     * handle map task
     */
    private Worker.WorkerMapTaskResponse handleMapTask(TaskMaster taskMaster,
                                                               Worker.WorkerMapTaskRequest req) throws Exception {
        // Never lets an error escape: every failure path ends up as a response with success false
        // and a message.
        Worker.WorkerMapTaskResponse response = null;
        try {
            long jobInstanceId = req.getJobInstanceId();
            if (taskMaster != null) {
                if (!(taskMaster instanceof MapTaskMaster)) {
                    response = Worker.WorkerMapTaskResponse.newBuilder()
                            .setSuccess(false)
                            .setMessage("TaskMaster is not MapTaskMaster")
                            .build();
                    // A master of the wrong type also marks the instance FAILED, so the instance
                    // does not keep running after its map is rejected.
                    taskMaster.updateNewInstanceStatus(taskMaster.getSerialNum(), InstanceStatus.FAILED, "TaskMaster is not MapTaskMaster");
                } else {
                    try {
                        long startTime = System.currentTimeMillis();
                        // MapTaskMaster.map takes the raw serialized bodies and returns the
                        // overload flag that the sending loop uses to back off.
                        boolean overload = ((MapTaskMaster) taskMaster).map(req.getTaskBodyList(), req.getTaskName());
                        LOGGER.debug("jobInstanceId={} map, cost={}ms", jobInstanceId, (System.currentTimeMillis() - startTime));
                        response = Worker.WorkerMapTaskResponse.newBuilder().setSuccess(true).setOverload(overload).build();
                    } catch(Exception e) {
                        LOGGER.error("jobInstanceId={} map error", jobInstanceId, e);
                        taskMaster.updateNewInstanceStatus(taskMaster.getSerialNum(), InstanceStatus.FAILED, ExceptionUtil.getMessage(e));
                        // Rethrown after the instance is marked FAILED, then caught by the outer
                        // handler below and converted into a failure response.
                        throw e;
                    }
                }
            } else {
                response = Worker.WorkerMapTaskResponse.newBuilder()
                        .setSuccess(false)
                        .setMessage("can't found TaskMaster by jobInstanceId=" + jobInstanceId)
                        .build();
            }
        }catch(Throwable e) {
            LOGGER.error("jobInstanceId={}, handleMapTask error.", req.getJobInstanceId(), e);
            response = Worker.WorkerMapTaskResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        }
        return response;
    }

    protected boolean isRootTask(JobContext context) {
        // True only for the task named MAP_TASK_ROOT. The context's task name must be non-null,
        // since equals is called on it.
        return context.getTaskName().equals("MAP_TASK_ROOT");
    }

}
