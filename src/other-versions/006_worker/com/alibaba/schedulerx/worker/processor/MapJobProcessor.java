/*
 * Lets a processor fan out child tasks from inside process: map serializes each task object with
 * Hessian, packs the bodies into WorkerMapTaskRequest batches of at most 3000, and sends the
 * batches one at a time to the instance's task master actor, waiting for each reply. The returned
 * ProcessResult is a failure carrying a message unless every batch is accepted. isRootTask lets
 * subclasses tell the root task from dispatched children by task name.
 */
package com.alibaba.schedulerx.worker.processor;

import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.container.ContainerFactory;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.Logger;

/**
 * 分布式MapJob，用户可以继承该类，在process方法中调用map方法分发子任务。
 */
public abstract class MapJobProcessor extends JavaProcessor {

    private static final Logger LOGGER = LogFactory.getLogger(MapJobProcessor.class);

    /**
     * 分发任务，把子任务列表分批提交到taskMaster。
     *
     * @param taskList 根据用户定义分发子任务
     * @param taskName 子任务名称
     * @return 分发结果
     */
    public ProcessResult map(List<? extends Object> taskList, String taskName) {
        // Starts as failure; only the path that sends every batch sets it to success.
        ProcessResult result = new ProcessResult(false);

        // The master actor path in the job context addresses the task master that receives the
        // child tasks.
        JobContext context = ContainerFactory.getContainerPool().getContext();
        ActorSelection masterAkkaSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
        if (masterAkkaSelection == null) {
            String errMsg = "get taskMaster akka path error, path="+context.getInstanceMasterActorPath();
            LOGGER.error(errMsg);
            result.setResult(errMsg);
            return result;
        }

        // A null or empty list is reported as failure with a message, not as success with nothing
        // to do.
        if (CollectionUtils.isEmpty(taskList)) {
            result.setResult("task list is empty");
            return result;
        }

        int batchSize = 3000;
        int size = taskList.size();
        LOGGER.info("map task list, jobInstanceId={}, taskName={}, size={}, batchSize={}", context.getJobInstanceId(), taskName, size, batchSize);
        // Example: 7001 tasks give n=2 and remainder=1, so 3 batches holding 3000, 3000 and 1
        // tasks.
        int n = size / batchSize;
        int remainder = size % batchSize;
        int batchNum = remainder > 0 ? (n+1) : n;

        List<Worker.WorkerMapTaskRequest.Builder> mapTaskRequests = Lists.newArrayList();
        for (int i=0; i<batchNum; i++) {
            Worker.WorkerMapTaskRequest.Builder builder = Worker.WorkerMapTaskRequest.newBuilder();
            mapTaskRequests.add(builder);
        }

        // 发送map taskList到taskMaster
        int i = 0;
        try {
            for (Object task : taskList) {
                // Integer division by batchSize puts positions 0-2999 in batch 0, 3000-5999 in
                // batch 1 and so on, matching the batch count computed above.
                int batchIndex = i++ / batchSize;
                byte[] taskBody = HessianUtil.toBytes(task);
                // Every task is serialized and size-checked before any batch is sent, so a body
                // over 64 KB (65536 bytes) aborts the call with nothing dispatched.
                if (taskBody.length > 64 * 1024) {
                    throw new IOException("taskBody size more than 64KB!");
                }

                Worker.WorkerMapTaskRequest.Builder builder = mapTaskRequests.get(batchIndex);
                builder.addTaskBody(ByteString.copyFrom(taskBody));
            }

            for(Worker.WorkerMapTaskRequest.Builder builder: mapTaskRequests) {
                builder.setJobId(context.getJobId());
                builder.setJobInstanceId(context.getJobInstanceId());
                builder.setTaskId(context.getTaskId());
                builder.setTaskName(taskName);

                // Batches go out in order, each blocking on its reply with the timeout argument
                // 30; a failed reply returns at once, and earlier batches stay submitted.
                Worker.WorkerMapTaskResponse response = (Worker.WorkerMapTaskResponse) FutureUtils.awaitResult(masterAkkaSelection, builder.build(), 30);
                if (!response.getSuccess()) {
                    LOGGER.error(response.getMessage());
                    context.collectLog(response.getMessage());
                    result.setResult(response.getMessage());
                    return result;
                }
                // When the master reports overload the loop pauses 10 seconds before going on,
                // including after the last batch.
                if (response.hasOverload() && response.getOverload()) {
                    LOGGER.warn("Task Master is busy, sleeping a while {}s...", 10);
                    Thread.sleep(10 * 1000);
                }
            }
            result.setStatus(true);
        } catch (Throwable e) {
            LOGGER.error("", e);
            context.collectLog(ExceptionUtil.getTrace(e));
            result.setResult(ExceptionUtil.getMessage(e));
        }

        return result;
    }

    protected boolean isRootTask(JobContext context) {
        // Throws NullPointerException if the context has no task name.
        return context.getTaskName().equals("MAP_TASK_ROOT");
    }
}
