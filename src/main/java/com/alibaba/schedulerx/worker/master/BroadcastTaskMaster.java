/*
 * Runs one broadcast job instance from the master side: each listed worker gets one task, and
 * their reports are combined into a single instance status. submitInstance assigns a task id per
 * worker, registers each as INIT in the inherited taskStatusMap, sends start-container requests,
 * and then starts background threads. Workers report back through updateTaskStatus, which updates
 * taskStatusMap, the per-address progress counters and the per-task results, then recomputes the
 * instance status. The monitor threads ping live workers and turn a timed-out worker's task into
 * FAILED through handleWorkerShutdown. Every status change takes the instance's own lock,
 * including the status thread's synchronized block, so reports, timeouts and periodic checks never
 * interleave.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;
import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.MapTaskProgress;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.common.domain.WorkerProgressCounter;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.common.util.JobUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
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
import com.alibaba.schedulerx.worker.util.ActorPathUtil;
import com.alibaba.schedulerx.worker.util.JobProcessorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

/**
 * Master for broadcast jobs: one task per worker in allWorkers, with the worker count sent as the
 * sharding number.
 */
public class BroadcastTaskMaster extends TaskMaster {

    private static final Logger LOGGER = LogFactory.getLogger(BroadcastTaskMaster.class);

    /**
     * Maps each "id@addr" worker key to the uniqueId of its task, but only for workers that
     * accepted the start request; the alive check and handleWorkerShutdown rely on this.
     */
    private Map<String, String>                    worker2uniqueIdMap   = Maps.newConcurrentMap();
    /**
     * Keyed by the address part alone, so two worker ids on the same address share one counter.
     */
    private Map<String, WorkerProgressCounter>     workerProgressMap    = Maps.newConcurrentMap();
    private LogCollector                           logCollector         = LogCollectorFactory.get();

    /**
     * Set once the monitor threads have been started, so a later startMonitorThreads call does not
     * start a second set.
     */
    private volatile boolean                       running              = false;

    /**
     * Gates both the alive check and the periodic status update; clear() turns it off without
     * stopping the threads.
     */
    private volatile boolean                       monitor              = false;

    /**
     * Task id to reported result and status, filled in updateTaskStatus under the instance lock
     * and handed to postProcess in postFinish.
     */
    private Map<Long, String> taskIdResultMap = Maps.newHashMap();
    private Map<Long, TaskStatus> taskIdStatusMap = Maps.newHashMap();
    private ThreadPoolExecutor dispatchThreadPool;
    /**
     * Empty until submitInstance replaces it, so killInstance and destroyContainerPool send
     * nothing before a submit.
     */
    private List<String> allWorkers = Lists.newArrayList();

    public BroadcastTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
    }

    @Override
    public synchronized void submitInstance(JobInstanceInfo jobInstanceInfo) {
        // job级别的init失败不通过累加计数器的方式反馈给客户端，而是直接返回给用户
        if ("java".equalsIgnoreCase(jobInstanceInfo.getJobType())) {
            // A failing preProcess fails the whole instance at once: the error is logged under
            // task id 0, the base is initialised so status can be sent, and no worker is
            // contacted.
            try {
                preProcess(jobInstanceInfo);
            } catch (Exception e) {
                LOGGER.error("BroadcastTaskMaster.preProcess failed, jobInstanceId={}",
                    jobInstanceInfo.getJobInstanceId(), e);
                String uniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), 0);
                logCollector.collect(uniqueId, ClientLoggerMessage.appendMessage(
                        "broadcast taskMaster init fail worker addr is ", SchedulerxWorker.WORKER_ADDR,
                        ExceptionUtil.getMessage(e)));
                super.init();
                updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED,
                        ExceptionUtil.getMessage(e));
                return;
            }
        }

        // First pass: every worker's task id and INIT entry are registered before any start
        // request goes out, so a failure recorded in the second pass is judged against the full
        // set of tasks and not against a partial map that could look finished.
        super.init();

        allWorkers = jobInstanceInfo.getAllWorkers();
        Map<String, Long> taskIdMap = new HashMap<String, Long>();
        for (String workerIdAddr : allWorkers) {
            // Worker keys have the form "id@addr"; for "w1@host:port", index 0 is "w1" and index 1
            // is "host:port".
            String[] workerInfo = workerIdAddr.split("@");
            String workerAddr = workerInfo[1];
            long taskId = aquireTaskId();
            String uniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), taskId);
            taskStatusMap.put(uniqueId, TaskStatus.INIT);
            if (!workerProgressMap.containsKey(workerAddr)) {
                WorkerProgressCounter workerProgressCounter = new WorkerProgressCounter(workerAddr);
                workerProgressMap.put(workerAddr, workerProgressCounter);
            }
            // Each worker's total is raised once per task, so a counter on an address shared by
            // two worker ids ends with a total of 2.
            workerProgressMap.get(workerAddr).incrementTotal();
            taskIdMap.put(workerIdAddr, taskId);
        }

        for (String workerIdAddr : allWorkers) {
            String[] workerInfo = workerIdAddr.split("@");
            String workerAddr = workerInfo[1];
            String workerId = workerInfo[0];
            ActorSelection selection = getActorContext().actorSelection(ActorPathUtil.getContainerRouterPath(workerIdAddr));

            // The same task id from the first pass is reused, so the uniqueId sent here matches
            // the INIT entry already in taskStatusMap.
            long taskId = taskIdMap.get(workerIdAddr);
            String uniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), taskId);
            Worker.MasterStartContainerRequest.Builder builder = convert2StartContainerRequestBuilder(jobInstanceInfo, taskId);
            // Every worker gets the same sharding number, the size of allWorkers; with 3 workers
            // each request carries 3.
            builder.setShardingNum(allWorkers.size());
            Worker.MasterStartContainerRequest request = builder.build();
            // Blocks for up to the timeout of 5 on each worker in turn, so start time grows with
            // the number of workers.
            try {
                Worker.MasterStartContainerResponse response =
                        (Worker.MasterStartContainerResponse) FutureUtils.awaitResult(selection, request, 5);
                // Only accepted workers go into worker2uniqueIdMap and are later pinged; a
                // rejected worker is failed right away instead.
                if (response.getSuccess()) {
                    worker2uniqueIdMap.put(workerIdAddr, uniqueId);
                    logCollector.collect(uniqueId, ClientLoggerMessage
                            .appendMessage("broadcast taskMaster init success worker addr is ", workerAddr));
                } else {
                    LOGGER.error("submitTask[{}] to worker error, {}", uniqueId, workerAddr, response.getMessage());
                    logCollector.collect(uniqueId, ClientLoggerMessage
                            .appendMessage("broadcast taskMaster init fail worker addr is ", workerAddr, response.getMessage()));
                    // A refused start is recorded as if the worker reported FAILED itself, using
                    // the current serial number so updateTaskStatus accepts it.
                    existInvalidWorker = true;
                    Worker.ContainerReportTaskStatusRequest failedRequest = Worker.ContainerReportTaskStatusRequest.newBuilder()
                            .setJobId(jobInstanceInfo.getJobId())
                            .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                            .setTaskId(taskId)
                            .setStatus(TaskStatus.FAILED.getValue())
                            .setWorkerId(workerId)
                            .setWorkerAddr(workerAddr)
                            .setSerialNum(getSerialNum())
                            .build();
                    updateTaskStatus(failedRequest);
                }
            } catch (Throwable e) {
                LOGGER.error("start container failed, worker:{}, uniqueId:{}", workerAddr, uniqueId, e);
                logCollector.collect(uniqueId, ClientLoggerMessage
                        .appendMessage("broadcast taskMaster init fail worker addr is ", workerAddr), e);
                existInvalidWorker = true;
                Worker.ContainerReportTaskStatusRequest failedRequest = Worker.ContainerReportTaskStatusRequest.newBuilder()
                        .setJobId(jobInstanceInfo.getJobId())
                        .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                        .setTaskId(taskId)
                        .setStatus(TaskStatus.FAILED.getValue())
                        .setWorkerAddr(workerAddr)
                        .setWorkerId(workerId)
                        .setSerialNum(getSerialNum())
                        .build();
                updateTaskStatus(failedRequest);
            }
        }
        // Monitoring starts only after every worker has been tried, because the threads read
        // worker2uniqueIdMap.
        startMonitorThreads();
    }

    @Override
    public void killInstance(String reason) {
        // Kill requests are sent with tell and no reply is awaited, so a worker that misses one is
        // not detected here.
        super.killInstance(reason);
        String uniqueId = IdUtil.getUniqueIdWithoutTask(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId());
        for (String workerIdAddr : allWorkers) {
            try {
                ActorSelection selection = getActorContext().actorSelection(ActorPathUtil.getContainerRouterPath(workerIdAddr));
                Worker.MasterKillContainerRequest request = Worker.MasterKillContainerRequest.newBuilder()
                        .setJobId(jobInstanceInfo.getJobId())
                        .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                        .build();
                selection.tell(request, null);
            } catch (Throwable e) {
                logCollector.collect(uniqueId, ClientLoggerMessage
                        .appendMessage("kill instance tell worker fail worker addr is ", workerIdAddr), e);
                LOGGER.error("send kill instance request exception, worker:{}, uninqueId:{}", workerIdAddr, uniqueId);
            }
        }

        // After the kill the instance is marked FAILED with the given reason, and the task map is
        // emptied so later reports for its tasks fall through updateTaskStatus unchanged.
        updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED, reason);
        taskStatusMap.clear();
    }

    @Override
    public void destroyContainerPool() {
        // One destroy request is sent per worker key, each carrying the current serial number.
        for (String workerIdAddr : allWorkers) {
            Worker.MasterDestroyContainerPoolRequest request = Worker.MasterDestroyContainerPoolRequest.newBuilder()
                    .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                    .setJobId(jobInstanceInfo.getJobId())
                    .setWorkerIdAddr(workerIdAddr)
                    .setSerialNum(getSerialNum())
                    .build();
            SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(request, null);
        }
    }

    @Override
    public synchronized void updateTaskStatus(Worker.ContainerReportTaskStatusRequest request) {
        // Reports from an earlier serial number of this instance are dropped, so a rerun cannot be
        // changed by stale results.
        if (request.getSerialNum() != getSerialNum()) {
            LOGGER.warn("ignore ContainerReportTaskStatusRequest, current serialNum={}, but request serialNum={}.", getSerialNum(), request.getSerialNum());
            return;
        }
        long jobId = request.getJobId();
        long jobInstanceId = request.getJobInstanceId();
        long taskId = request.getTaskId();
        String workerAddr = request.getWorkerAddr();
        TaskStatus taskStatus = TaskStatus.parseValue(request.getStatus());
        String uniqueId = IdUtil.getUniqueId(jobId, jobInstanceId, taskId);
        LOGGER.info("update task status serialNum={}, uniqueId={}, status={}, workerAddr={}", request.getSerialNum(), uniqueId, taskStatus.getDescription(), workerAddr);
        // Reports for unknown uniqueIds, including tasks that already succeeded and were removed,
        // are ignored with no counter change.
        if (taskStatusMap.containsKey(uniqueId)) {
            // A repeat of the status already stored is a duplicate and returns early, so counters
            // are not raised twice for it.
            if (taskStatusMap.get(uniqueId).equals(taskStatus)) {
                LOGGER.warn("duplicated ContainerReportTaskStatusRequest, uniqueId={}, taskStatus={}", uniqueId,
                        taskStatus);
                return;
            } else {
                // A successful task leaves the map, while RUNNING or FAILED overwrite the entry;
                // the map therefore holds only unfinished or failed tasks.
                if (taskStatus.equals(TaskStatus.SUCCESS)) {
                    taskStatusMap.remove(uniqueId);
                } else {
                    taskStatusMap.put(uniqueId, taskStatus);
                }
            }
            // A counter is created on demand for an address first seen in a report, not just for
            // addresses from submitInstance.
            if (!workerProgressMap.containsKey(workerAddr)) {
                WorkerProgressCounter workerProgressCounter = new WorkerProgressCounter(workerAddr);
                workerProgressMap.put(workerAddr, workerProgressCounter);
            }
            // Only RUNNING, SUCCESS and FAILED move a counter; other statuses change the map but
            // no counter.
            if (taskStatus.equals(TaskStatus.RUNNING)) {
                workerProgressMap.get(workerAddr).incrementRunning();
            } else if (taskStatus.equals(TaskStatus.SUCCESS)) {
                workerProgressMap.get(workerAddr).incrementSuccess();
            } else if (taskStatus.equals(TaskStatus.FAILED)) {
                workerProgressMap.get(workerAddr).incrementFailed();
            }

            if (StringUtils.isNotBlank(request.getTraceId())) {
                workerProgressMap.get(workerAddr).setTraceId(request.getTraceId());
            }

            // Results and statuses are kept per task id even after the map entry is removed, so
            // postFinish sees every reported task.
            taskIdResultMap.put(request.getTaskId(), request.getResult());
            taskIdStatusMap.put(request.getTaskId(), taskStatus);

            // Every accepted report recomputes the instance status and passes this task's result
            // along.
            updateNewInstanceStatus(request.getSerialNum(), jobInstanceId, request.getResult());
        }
    }

    /**
     * With no tasks left the instance is SUCCESS, or FAILED once killed; otherwise it stays
     * RUNNING until isJobInstanceFinished holds, then becomes FAILED if any remaining entry is
     * FAILED and SUCCESS if none is. Example: two workers, one succeeds and one fails, leave a
     * single FAILED entry, giving FAILED once finished.
     */
    private synchronized void updateNewInstanceStatus(long serialNum, long jobInstanceId, String result) {
        InstanceStatus newStatus = killed ? InstanceStatus.FAILED : InstanceStatus.SUCCESS;
        if (taskStatusMap.size() > 0) {
            if (isJobInstanceFinished()) {
                newStatus = InstanceStatus.SUCCESS;
                for (TaskStatus taskStatus : taskStatusMap.values()) {
                    if (taskStatus.equals(TaskStatus.FAILED)) {
                        newStatus = InstanceStatus.FAILED;
                        break;
                    }
                }
            } else {
                newStatus = InstanceStatus.RUNNING;
            }
        }
        LOGGER.info("update serialNum={}, jobInstanceId={} status={}", serialNum, jobInstanceId, newStatus.getDescription());
        updateNewInstanceStatus(serialNum, jobInstanceId, newStatus, result);
    }

    @Override
    public String getJobInstanceProgress() {
        // The progress is the JSON of the per-address counters, the same map shown by
        // getWorkerProgressMap.
        MapTaskProgress detail = new MapTaskProgress();
        detail.setWorkerProgress(workerProgressMap.values());
        return JsonUtil.toJson(detail);
    }

    private synchronized void startMonitorThreads() {
        // Monitoring is switched on before the running check, so a repeat call re-enables
        // monitoring without starting new threads.
        monitor = true;
        if (running) {
            return;
        }
        final String jobIdAndInstanceId = jobInstanceInfo.getJobId() + "_" + jobInstanceInfo.getJobInstanceId();
        final BroadcastTaskMaster taskMaster = this;

        // 定时给所有worker发心跳，超时则认为worker出问题
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each thread loops until the inherited instance status is finished, checking
                // roughly every 5 seconds.
                while (!instanceStatus.isFinish()) {
                    if (monitor) {
                        // Workers are added to the inherited alive-check set and never removed
                        // here, so a worker once accepted is pinged on every round.
                        aliveCheckWorkerSet.addAll(worker2uniqueIdMap.keySet());
                        for (String workerIdAddr : aliveCheckWorkerSet) {
                            try {
                                ActorSelection selection = getActorContext()
                                        .actorSelection(ActorPathUtil.getWorkerHeartbeatRouterPath(workerIdAddr));
                                Worker.MasterCheckWorkerAliveRequest request = Worker.MasterCheckWorkerAliveRequest.newBuilder()
                                        .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                                        .build();
                                FutureUtils.awaitResult(selection, request, 5);
                            } catch (TimeoutException e) {
                                handleWorkerShutdown(workerIdAddr, true);
                            } catch (Throwable e) {
                                LOGGER.error("check worker alive failed.", e);
                            }
                        }
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        LOGGER.error("", e);
                        break;
                    }
                }
            }
        }, "Schedulerx-BroadcastTaskMaster-check-worker-alive-thread-"
                + jobInstanceInfo.getJobId() + "_" + jobInstanceInfo.getJobInstanceId()).start();

        // 非秒级任务定时上报任务进度
        if (!JobUtil.isSecondTypeJob(TimeType.parseValue(jobInstanceInfo.getTimeType()))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!instanceStatus.isFinish()) {
                        Worker.WorkerReportJobInstanceProgressRequest request =
                                Worker.WorkerReportJobInstanceProgressRequest.newBuilder()
                                        .setJobId(jobInstanceInfo.getJobId())
                                        .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                                        .setProgress(getJobInstanceProgress())
                                        .build();
                        // Progress is sent with tell, so the loop never waits on the server.
                        SERVER_DISCOVERY.getMapMasterRouter().tell(request, null);
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            LOGGER.error("report status error, uniqueId={}", jobIdAndInstanceId, e);
                            break;
                        }
                    }
                }
            }, "Schedulerx-BroadcastTaskMaster-report-progress-thread-" + jobIdAndInstanceId).start();
        }

        // 定时修改jobInstance状态
        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!instanceStatus.isFinish()) {
                    try {
                        // The sleep comes before the first check, so the first periodic update
                        // runs about 5 seconds after the threads start.
                        Thread.sleep(5000);
                        // Locking on the master itself shares the lock of the synchronized
                        // methods, so this check never runs in the middle of a report.
                        synchronized (taskMaster) {
                            if (!monitor) {
                                continue;
                            }
                            // The full task map is logged only when it has fewer than 10 entries,
                            // to keep log lines short for large worker sets.
                            if (taskStatusMap.size() < 10) {
                                LOGGER.info("taskStatusMap=" + taskStatusMap);
                            }
                            // The periodic update passes an empty result, covering instances whose
                            // last change came from a path that did not recompute the status.
                            updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), "");
                        }
                    } catch (Throwable e) {
                        LOGGER.error("status check error, uniqueId:{}", jobIdAndInstanceId, e);
                    }
                }
            }
        }, "Schedulerx-BroadcastTaskMaster-status-check-thread-" + jobIdAndInstanceId).start();

        running = true;
    }

    public Map<String, WorkerProgressCounter> getWorkerProgressMap() {
        return workerProgressMap;
    }

    @Override
    protected void checkProcessor() throws Exception {
        // For java jobs the processor named by the content is loaded and checked; other job types
        // pass unchecked.
        if ("java".equalsIgnoreCase(jobInstanceInfo.getJobType())) {
            JobProcessor processor = JobProcessorUtil.getJavaProcessor(jobInstanceInfo.getContent());
            // A map-style processor is refused with an IOException, since this master sends one
            // plain task per worker.
            if (processor instanceof MapJobProcessor) {
                throw new IOException(processor.getClass().getName()
                        + " shouldn't extends MapJobProcessor or MapReduceJobProcessor");
            }
        }
    }

    @Override
    public ProcessResult postFinish(long jobInstanceId) {
        // The default result is success, returned as is for non-java jobs, for processors without
        // postProcess and when postProcess throws.
        ProcessResult postResult = new ProcessResult(true);

        if ("java".equalsIgnoreCase(jobInstanceInfo.getJobType())) {
            try {
                JobContext context =
                        JobContext.newBuilder().setJobId(jobInstanceInfo.getJobId())
                                .setJobInstanceId(jobInstanceId).setJobType(jobInstanceInfo.getJobType())
                                .setContent(jobInstanceInfo.getContent())
                                .setScheduleTime(jobInstanceInfo.getScheduleTime())
                                .setDataTime(jobInstanceInfo.getDataTime())
                                .setJobParameters(jobInstanceInfo.getParameters())
                                .setInstanceParameters(jobInstanceInfo.getInstanceParameters())
                                .setUser(jobInstanceInfo.getUser()).setTaskResults(taskIdResultMap)
                                .setTaskStatuses(taskIdStatusMap).build();

                JobProcessor jobProcessor = JobProcessorUtil.getJavaProcessor(context.getContent());
                if (jobProcessor instanceof JobProcessorEx) {
                    postResult = ((JobProcessorEx) jobProcessor).postProcess(context);
                }
            } catch (Throwable e) {
                LOGGER.error("", e);
            }
        }

        return postResult;
    }

    /**
     * Builds a context without task results, since no task has run yet, and calls preProcess only
     * on JobProcessorEx processors; exceptions reach submitInstance, which fails the instance.
     */
    private void preProcess(JobInstanceInfo jobInstanceInfo) throws Exception {
        JobContext context =
                JobContext.newBuilder().setJobId(jobInstanceInfo.getJobId())
                        .setJobInstanceId(jobInstanceInfo.getJobInstanceId()).setJobType(jobInstanceInfo.getJobType())
                        .setContent(jobInstanceInfo.getContent()).setScheduleTime(jobInstanceInfo.getScheduleTime())
                        .setDataTime(jobInstanceInfo.getDataTime())
                        .setJobParameters(jobInstanceInfo.getParameters())
                        .setInstanceParameters(jobInstanceInfo.getInstanceParameters())
                        .setUser(jobInstanceInfo.getUser())
                        .build();

        JobProcessor jobProcessor = JobProcessorUtil.getJavaProcessor(context.getContent());
        if (jobProcessor instanceof JobProcessorEx) {
            ((JobProcessorEx) jobProcessor).preProcess(context);
        }
    }

    @Override
    public void clear() {
        // After the base clears its state, the worker and progress maps are emptied and monitor is
        // switched off; running stays true, so a later startMonitorThreads call only turns
        // monitoring back on.
        super.clear();
        worker2uniqueIdMap.clear();
        workerProgressMap.clear();
        monitor = false;
        if (taskIdResultMap != null) {
            taskIdResultMap.clear();
        }
        if (taskIdStatusMap != null) {
            taskIdStatusMap.clear();
        }
    }

    @Override
    public void handleWorkerShutdown(String workerIdAddr, boolean withFailover) {
        // The flag is set even when the worker is unknown, marking the instance as having lost a
        // worker.
        existInvalidWorker = true;
        String uniqueId = worker2uniqueIdMap.get(workerIdAddr);
        // Only workers that accepted their start request are in worker2uniqueIdMap; for any other
        // worker nothing else happens here.
        if (uniqueId != null) {
            String[] workerInfo = workerIdAddr.split("@");
            String workerAddr = workerInfo[1];
            String workerId = workerInfo[0];
            // The uniqueId is split on "_" and its first three tokens are read as job id, instance
            // id and task id to rebuild a FAILED report.
            String[] tokens = uniqueId.split("_");
            Worker.ContainerReportTaskStatusRequest request =
                    Worker.ContainerReportTaskStatusRequest.newBuilder()
                            .setJobId(Long.valueOf(tokens[0]))
                            .setJobInstanceId(Long.valueOf(tokens[1]))
                            .setTaskId(Long.valueOf(tokens[2]))
                            .setStatus(TaskStatus.FAILED.getValue())
                            .setWorkerAddr(workerAddr)
                            .setWorkerId(workerId)
                            .setSerialNum(getSerialNum())
                            .build();
            // The failure goes through updateTaskStatus with the current serial number, so it is
            // ignored if the task already succeeded or is already FAILED.
            updateTaskStatus(request);
            LOGGER.warn("worker[{}] is down, set {} to failed", workerAddr, uniqueId);
        } else {
            LOGGER.error("can't found workerAddr of uniqueId={}", uniqueId);
        }
    }
}
