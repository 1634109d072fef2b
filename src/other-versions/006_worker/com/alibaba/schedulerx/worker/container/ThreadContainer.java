/*
 * Runs one job task in the calling thread and reports its outcome to the task's master actor. run
 * picks a processor from the job type: Java processors are built from the job content, and others
 * come from a factory. It executes the processor, turns any throwable into a FAILED result with a
 * size-capped trace, and then either retries by calling itself again or reports. Reporting goes
 * through ContainerStatusReqHandlerPool, falls back to a direct actor message, and always removes
 * the task from the ContainerPool. kill stops the processor and reports a FAILED "killed" status
 * itself.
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
import com.alibaba.schedulerx.worker.logcollector.ClientLoggerMessage;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.processor.ProcessorFactory;
import com.alibaba.schedulerx.worker.util.JavaProcessorProfileUtil;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class ThreadContainer implements Runnable, Container {

    private JobContext context;

    /**
     * Set on each run; kill only calls it when a run has already created it.
     */
    private JobProcessor jobProcessor;

    private ContainerPool containerPool;

    private ActorSelection masterActorSelection;

    /**
     * Byte cap on a failure trace placed in the result; a 3000-byte trace keeps only its first
     * 1000 bytes.
     */
    private static final int RESULT_SIZE_MAX = 1000;

    //记录不同uniqueId对应的重试次数
    private Map<String, Integer> taskAttempCounter = Maps.newHashMap();

    private LogCollector logCollector = LogCollectorFactory.get();

    private static final Logger LOGGER = LogFactory.getLogger(ThreadContainer.class);

    /**
     * Resolves the master actor from the context's path up front, and throws IOException on a null
     * selection, so there is somewhere to report to before any run.
     */
    public ThreadContainer(JobContext context, ContainerPool containerPool) throws Exception {
        this.context = context;
        this.containerPool = containerPool;
        this.masterActorSelection = SchedulerxWorker.actorSystem.actorSelection(context.getInstanceMasterActorPath());
        if (masterActorSelection == null) {
            final String errMsg = "get taskMaster akka path error, path=" + context.getInstanceMasterActorPath();
            LOGGER.error(errMsg);
            throw new IOException(errMsg);
        }
    }

    @Override
    public void run() {
        // Registers the context with the pool for this run; reportTaskStatus undoes it with
        // removeContext, but kill does not.
        containerPool.setContext(context);

        long start = System.currentTimeMillis();
        // The logged cost is the delay between the scheduled time and the actual start.
        LOGGER.debug("start run container, uniqueId={}, cost={}ms", context.getUniqueId(), start - context.getScheduleTime().getMillis());
        ProcessResult result = new ProcessResult(false);

        // The worker address is host:port of the actor system's default address; host() and port()
        // are Scala Options, and get() throws if either is empty.
        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();
        String workerAddr = address.host().get() + ":" + address.port().get();
        String uniqueId = context.getUniqueId();

        try {
            // 反序列化java processor
            if ("java".equalsIgnoreCase(context.getJobType())) {
                jobProcessor = JavaProcessorProfileUtil.getJavaProcessor(context.getContent());
            } else {
                jobProcessor = ProcessorFactory.create(context.getJobType());
            }

            if (jobProcessor != null) {
                // Map processors get process only; all others are wrapped in preProcess and
                // postProcess, so a throw from either goes to the catch below and fails the task
                // even if process succeeded.
                if(jobProcessor instanceof MapJobProcessor){
                    result = jobProcessor.process(context);
                }else{
                    jobProcessor.preProcess(context);
                    result = jobProcessor.process(context);
                    jobProcessor.postProcess(context);
                }
                long end = System.currentTimeMillis();
                LOGGER.debug("container run finished, uniqueId={}, cost={}ms", uniqueId, end - start);

                // Only an explicit FAILED status is sent to the log collector here; a null status
                // is not logged but is still reported as a failure.
                if(result.getStatus() != null && result.getStatus().getValue() == InstanceStatus.FAILED.getValue()) {
                    logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage("[ThreadContainer-run]job processor exec fail.", result.getResult()));
                }
            } else {
                result = new ProcessResult(InstanceStatus.FAILED, "jobProcessor is null!");
                logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage("[ThreadContainer-run]job processor exec fail.", result.getResult()));
            }
        } catch (Throwable t) {
            LOGGER.error("run fail uniqueId={}", uniqueId, t);

            final String errMsg = ExceptionUtil.getTrace(t);
            // The trace is measured and cut in bytes of the platform default charset, not in
            // characters.
            if (errMsg.getBytes().length > RESULT_SIZE_MAX) {
                byte[] tmp = new byte[RESULT_SIZE_MAX];
                System.arraycopy(errMsg.getBytes(), 0, tmp, 0, RESULT_SIZE_MAX);
                final String fixedErrMsg = new String(tmp);
                result = new ProcessResult(InstanceStatus.FAILED, fixedErrMsg);
            } else {
                result = new ProcessResult(InstanceStatus.FAILED, errMsg);
            }

            logCollector.collect(uniqueId, "[ThreadContainer-run]job processor exec fail.", t);
        }

        // 判断是否失败重试; task 0 is the root of a map job, but a shard of a sharding job
        if(context.getTaskMaxAttempt() > 0 && (context.getTaskId() > 0 || context.getShardingNum() > 0)
                && InstanceStatus.FAILED.equals(result.getStatus())) {
            // Attempts are counted per uniqueId in this container's map, so the count survives the
            // recursive run() calls below. With a max attempt of 2, the task runs at most three
            // times: failures one and two retry (counter 1, then 2), and the third is reported.
            int taskAttempt = 0;
            if (taskAttempCounter.containsKey(uniqueId)) {
                taskAttempt = taskAttempCounter.get(uniqueId);
            }
            if (taskAttempt < context.getTaskMaxAttempt()) {
                taskAttempt++;
                taskAttempCounter.put(uniqueId,taskAttempt);
                if (context.getTaskAttemptInterval() > 0) {
                    try {
                        // The interval is in seconds, so an interval of 5 sleeps 5000 ms. If the
                        // sleep is interrupted (the instance's pool is destroyed), the failure is
                        // reported instead of the retry.
                        Thread.sleep(1000 * context.getTaskAttemptInterval());
                    } catch (InterruptedException e) {
                        LOGGER.error("",e);
                        reportTaskStatus(result, workerAddr);
                        // Restores the interrupt flag that sleep cleared before leaving.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                // Retries by recursion: the processor is rebuilt and the whole run repeats in the
                // same thread, adding one stack frame per attempt.
                run();
            } else {
                reportTaskStatus(result, workerAddr);
            }
        } else {
            reportTaskStatus(result, workerAddr);
        }
    }

    @Override
    public void start() {
        run();
    }

    @Override
    public void kill() {
        // Null when kill arrives before run has built a processor; the status is reported anyway.
        if (jobProcessor != null) {
            jobProcessor.kill(context);
        }

        Address address = SchedulerxWorker.actorSystem.provider().getDefaultAddress();

        String workerAddr = address.host().get() + ":" + address.port().get();

        // Sent straight to the master rather than through ContainerStatusReqHandlerPool.
        Worker.ContainerReportTaskStatusRequest.Builder builder = Worker.ContainerReportTaskStatusRequest.newBuilder()
            .setJobId(context.getJobId())
            .setJobInstanceId(context.getJobInstanceId())
            .setTaskId(context.getTaskId())
            .setStatus(InstanceStatus.FAILED.getValue())
            .setWorkerAddr(workerAddr)
            .setWorkerId(WorkerIdGenerator.get())
            .setResult("killed")
        ;

        if (context.getTaskName() != null) {
            builder.setTaskName(context.getTaskName());
        }
        masterActorSelection.tell(builder.build(), null);
        containerPool.remove(context.getUniqueId());
    }

    /**
     * Builds the status request and removes the task from the pool in finally, so the pool entry
     * is dropped even if building or sending throws.
     */
    private void reportTaskStatus(ProcessResult result, String workerAddr){
        try {
            Worker.ContainerReportTaskStatusRequest.Builder resultBuilder = Worker.ContainerReportTaskStatusRequest.newBuilder();
            resultBuilder.setJobId(context.getJobId());
            resultBuilder.setJobInstanceId(context.getJobInstanceId());
            resultBuilder.setTaskId(context.getTaskId());
            // A result without a status is reported as a failure.
            resultBuilder.setStatus(result.getStatus() != null ? result.getStatus().getValue() : InstanceStatus.FAILED.getValue());
            resultBuilder.setWorkerAddr(workerAddr);
            resultBuilder.setWorkerId(WorkerIdGenerator.get());

            if (context.getTaskName() != null) {
                resultBuilder.setTaskName(context.getTaskName());
            }

            if (result.getResult() != null) {
                resultBuilder.setResult(result.getResult());
            }
            // When submitReq returns false because the batching pool did not take the request, the
            // request goes directly to the master actor.
            if (!ContainerStatusReqHandlerPool.INSTANCE.submitReq(context.getJobInstanceId(), resultBuilder.build())) {
                masterActorSelection.tell(resultBuilder.build(), null);
            }
        } finally {
            //从任务列表中删除
            containerPool.remove(context.getUniqueId());
            containerPool.removeContext();
        }
    }
}
