/*
 * Runs one task of a job instance on the calling thread and reports its status to the instance
 * master. The constructor resolves the master's actor selection from the context. start, also
 * reached through run, publishes the context to the container pool, reports RUNNING, picks and
 * calls a processor, retries failed tasks by re-entering run after a pause, and reports the final
 * status. Reports go through ContainerStatusReqHandlerPool, falling back to a direct tell to the
 * master when submission is refused. kill notifies the processor and sends a FAILED "killed"
 * report straight to the master.
 */
package com.alibaba.schedulerx.worker.container;

import akka.actor.ActorSelection;
import akka.actor.Address;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.ClientLoggerMessage;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.JobProcessorEx;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.util.JobProcessorUtil;
import com.alibaba.schedulerx.worker.util.WorkerConfigUtil;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;

import java.io.IOException;

public class ThreadContainer implements Runnable, Container {

    private JobContext context;
    /**
     * Assigned in start; until then it is null, so a kill before start skips the processor's own
     * kill hook.
     */
    private JobProcessor jobProcessor;
    protected ContainerPool containerPool;
    protected ActorSelection masterActorSelection;
    /**
     * Byte limit on the stack trace sent as the result when start throws.
     */
    private static final int RESULT_SIZE_MAX = 1000;
    private LogCollector logCollector = LogCollectorFactory.get();
    private static final Logger LOGGER = LogFactory.getLogger(ThreadContainer.class);

    /**
     * Leaves context, pool and master selection null, so these must be set (the context via
     * setContext) before start or kill.
     */
    public ThreadContainer() {

    }

    public ThreadContainer(JobContext context, ContainerPool containerPool) throws Exception {
        this.context = context;
        this.containerPool = containerPool;

        masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());

        if (masterActorSelection == null) {
            String errMsg = "get taskMaster akka path error, path=" + context.getInstanceMasterActorPath();
            LOGGER.error(errMsg);
            throw new IOException(errMsg);
        }
    }

    @Override
    public void run() {
        start();
    }

    @Override
    public void start() {
        // The pool holds this context for the whole run; the finally block clears it with
        // removeContext.
        containerPool.setContext(context);
        long start = System.currentTimeMillis();
        // Cost is measured from the scheduled time, so it shows how late the container began.
        LOGGER.debug("start run container, uniqueId={}, cost={}ms", context.getUniqueId(), (start - context.getScheduleTime().getMillis()));
        ProcessResult result = new ProcessResult(false);
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        String workerAddr = address.host().get() + ":" + address.port().get();
        String uniqueId = context.getUniqueId();
        try {
            // Sent again on every retry, because each retry re-enters run.
            reportTaskStatus(new ProcessResult(InstanceStatus.RUNNING), workerAddr);
            jobProcessor = JobProcessorUtil.getJobProcessor(context);
            if (null != jobProcessor) {
                // A Java map or broadcast job calls only process, skipping preProcess and
                // postProcess even when the processor is a JobProcessorEx.
                if ("java".equalsIgnoreCase(context.getJobType())
                        && (jobProcessor instanceof MapJobProcessor || context.getExecuteMode().equals("broadcast"))) {
                    result = jobProcessor.process(context);
                } else if (jobProcessor instanceof JobProcessorEx) {
                    ((JobProcessorEx) jobProcessor).preProcess(context);
                    result = jobProcessor.process(context);
                    ((JobProcessorEx) jobProcessor).postProcess(context);
                } else {
                    result = jobProcessor.process(context);
                }
                long end = System.currentTimeMillis();
                LOGGER.debug("container run finished, uniqueId={}, cost={}ms", uniqueId, end - start);
                // Only a non-null FAILED status sends the processor's message to the log
                // collector.
                if (null != result.getStatus() && result.getStatus().getValue() == InstanceStatus.FAILED.getValue()) {
                    logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage("[ThreadContainer-run]job processor exec fail.", result.getResult()));
                }
            } else {
                // A missing processor is reported as a failed task, not thrown.
                result = new ProcessResult(InstanceStatus.FAILED, "jobProcessor is null!");
                logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage("[ThreadContainer-run]job processor exec fail.", result.getResult()));
            }
            // retry when task failed; task 0 is the root of a map job, but a shard of a sharding job
            if (context.getTaskMaxAttempt() > 0 && (context.getTaskId() > 0 || context.getShardingNum() > 0)
                    && result.getStatus().equals(InstanceStatus.FAILED)) {
                // Example: with max attempts 2 and attempt 0, a failure sleeps, records attempt 1
                // and reruns. A second failure records attempt 2 and reruns. A third failure finds
                // 2 < 2 false and reports FAILED, so the task ran three times.
                int taskAttempt = context.getTaskAttempt();
                if (taskAttempt < context.getTaskMaxAttempt()) {
                    taskAttempt++;
                    try {
                        // The interval is in seconds; an interval of 5 sleeps 5000 ms. An
                        // interrupt (the instance's pool is destroyed) ends the task with its
                        // failure instead of the retry.
                        Thread.sleep(1000 * context.getTaskAttemptInterval());
                    } catch (InterruptedException e) {
                        LOGGER.error("", e);
                        reportTaskStatus(result, workerAddr);
                        // Sets the interrupt flag again, because the sleep cleared it, so the
                        // owning thread can still see the interrupt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    // Stored in the shared context so the nested run checks the raised count.
                    context.setTaskAttempt(taskAttempt);
                    // Recursive: each retry nests a new start, whose finally block removes the
                    // container and context; the outer finally then repeats both removals.
                    run();
                } else {
                    // Attempts are exhausted, so the last failure is final.
                    reportTaskStatus(result, workerAddr);
                }
            } else {
                // Covers success and failures that are not retried, including root task 0 of a
                // non-sharding job and tasks with no attempts allowed.
                reportTaskStatus(result, workerAddr);
            }
        } catch (Throwable t){
            LOGGER.error("run fail uniqueId={}", uniqueId, t);

            // The trace is cut to its first 1000 bytes in the platform encoding; a 2500-byte trace
            // keeps bytes 0 to 999.
            String errMsg = ExceptionUtil.getTrace(t);
            if (errMsg.getBytes().length > RESULT_SIZE_MAX) {
                byte[] tmp = new byte[RESULT_SIZE_MAX];
                System.arraycopy(errMsg.getBytes(), 0, tmp, 0, RESULT_SIZE_MAX);
                String fixedErrMsg = new String(tmp);
                result = new ProcessResult(InstanceStatus.FAILED, fixedErrMsg);
            } else {
                result = new ProcessResult(InstanceStatus.FAILED, errMsg);
            }
            // The log collector gets the full throwable; the master gets only the possibly
            // truncated text.
            logCollector.collect(uniqueId, "[ThreadContainer-run]job processor exec fail.", t);
            reportTaskStatus(result, workerAddr);
        } finally {
            // Runs on every exit path, including the return after an interrupted retry sleep.
            containerPool.remove(context.getUniqueId());
            containerPool.removeContext();
        }
    }

    @Override
    public void kill() {
        // Unlike start, kill clears only the pool entry and not the pool's context.
        LOGGER.info("kill container, jobInstanceId={}", context.getJobInstanceId());
        if (jobProcessor instanceof JobProcessorEx)
        {
            ((JobProcessorEx) jobProcessor).kill(context);
        }
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        String workerAddr =  address.host().get() + ":" + address.port().get();
        Worker.ContainerReportTaskStatusRequest.Builder builder = Worker.ContainerReportTaskStatusRequest.newBuilder().setJobId(context.getJobId()).setJobInstanceId(
                            context.getJobInstanceId()).setTaskId(context.getTaskId()).setStatus(InstanceStatus.FAILED.getValue())
                            .setWorkerAddr(workerAddr).setWorkerId(WorkerIdGenerator.get()).setResult("killed")
                            .setSerialNum(context.getSerialNum());
        if (context.getTaskName() != null) {
            builder.setTaskName(context.getTaskName());
        }

        // A kill bypasses the batching handler and goes straight to the master.
        masterActorSelection.tell(builder.build(), null);
        // Removing the entry after the report keeps a killed container out of the pool.
        containerPool.remove(context.getUniqueId());
    }

    /**
     * Optional fields are set only when non-null, because protobuf builder setters reject null.
     */
    private void reportTaskStatus(ProcessResult result, String workerAddr) {
        Worker.ContainerReportTaskStatusRequest.Builder resultBuilder = Worker.ContainerReportTaskStatusRequest.newBuilder();
        resultBuilder.setJobId(context.getJobId());
        resultBuilder.setJobInstanceId(context.getJobInstanceId());
        resultBuilder.setTaskId(context.getTaskId());
        resultBuilder.setStatus(result.getStatus().getValue());
        resultBuilder.setWorkerAddr(workerAddr);
        resultBuilder.setWorkerId(WorkerIdGenerator.get());
        resultBuilder.setSerialNum(context.getSerialNum());
        if (context.getInstanceMasterActorPath() != null) {
            resultBuilder.setInstanceMasterActorPath(context.getInstanceMasterActorPath());
        }
        if (context.getTaskName() != null) {
            resultBuilder.setTaskName(context.getTaskName());
        }
        if (result.getResult() != null) {
            resultBuilder.setResult(result.getResult());
        }
        // With a shared pool, every instance submits under key 0 to one handler; otherwise each
        // job instance id gets its own handler.
        boolean enableShareContainerPool = WorkerConfigUtil.isEnableShareContainerPool();

        //submit to container status request handler pool
        boolean submitResult = false;
        if(enableShareContainerPool) {
            submitResult = ContainerStatusReqHandlerPool.INSTANCE.submitReq(0, resultBuilder.build());
        } else {
            submitResult = ContainerStatusReqHandlerPool.INSTANCE.submitReq(context.getJobInstanceId(), resultBuilder.build());
        }
        LOGGER.info("reportTaskStatus instanceId={} submitResult={}, processResult={}",
                context.getUniqueId(), submitResult, result);

        // A refused submission is sent directly, unbatched, so the status is not lost.
        if(!submitResult){
            masterActorSelection.tell(resultBuilder.build(), null);
        }
    }

    public JobContext getContext() {
        return context;
    }

    public void setContext(JobContext context) {
        this.context = context;
    }
}
