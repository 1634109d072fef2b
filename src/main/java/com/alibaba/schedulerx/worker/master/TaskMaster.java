package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;
import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceData;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Common;
import com.alibaba.schedulerx.protocol.Server;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.discovery.ServerDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.scheduler.TimeScheduler;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.util.ActorPathUtil;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The master of one job instance on the worker that the server chose for it. It starts the tasks
 * of the instance in containers, gathers their statuses and reports the instance status to the
 * server. When the instance ends it runs postFinish, reports, destroys the container pools, clears
 * its state and leaves TaskMasterPool. A second-level job instead ends one cycle and starts the
 * next one after its delay, until it is killed.
 */
public abstract class TaskMaster {

    private static final Logger LOGGER = LogFactory.getLogger(TaskMaster.class);

    protected JobInstanceInfo jobInstanceInfo;

    /**
     * Status of the tasks of the current run, keyed by unique id (jobId_jobInstanceId_taskId).
     */
    protected Map<String, TaskStatus> taskStatusMap = Maps.newConcurrentMap();

    protected volatile InstanceStatus instanceStatus = InstanceStatus.RUNNING;

    protected volatile boolean killed = false;

    protected volatile boolean existInvalidWorker = false;

    /**
     * Workers ("workerId@host:port") whose liveness is checked while they hold tasks.
     */
    protected Set<String> aliveCheckWorkerSet = Sets.newConcurrentHashSet();

    protected ServerDiscovery SERVER_DISCOVERY;

    /**
     * This worker, as "workerId@host:port", and the path that containers report to.
     */
    protected String localWorkerIdAddr;
    protected String localTaskRouterPath;

    private ActorContext actorContext;
    private AtomicLong taskIdGenerator = new AtomicLong(0);
    private AtomicLong serialNum = new AtomicLong(0);

    /**
     * Serial number of the last run whose end has been handled; later reports of that run are
     * dropped.
     */
    private long finishedSerialNum = -1;

    /**
     * Set for second-level jobs only.
     */
    private SecondJobUpdateInstanceStatusHandler secondJobHandler;

    public TaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        this.jobInstanceInfo = jobInstanceInfo;
        this.actorContext = actorContext;
        this.SERVER_DISCOVERY = ServerDiscoveryFactory.getDiscovery(jobInstanceInfo.getGroupId());
        this.localWorkerIdAddr = WorkerIdGenerator.get() + "@" + SchedulerxWorker.WORKER_ADDR;
        this.localTaskRouterPath = ActorPathUtil.getTaskRouterPath(localWorkerIdAddr);
        if (jobInstanceInfo.getTimeType() == TimeType.SECOND_DELAY.getValue()) {
            this.secondJobHandler = new SecondJobUpdateInstanceStatusHandler(this);
        }
    }

    /**
     * Starts a run of the instance. A second-level job calls it again for every cycle.
     */
    public abstract void submitInstance(JobInstanceInfo jobInstanceInfo) throws Exception;

    /**
     * Handles one task status report of a container.
     */
    public abstract void updateTaskStatus(Worker.ContainerReportTaskStatusRequest request);

    /**
     * Handles the batched reports of one worker, one at a time.
     */
    public void batchUpdateTaskStatus(Worker.ContainerBatchReportTaskStatuesRequest request) {
        for (Worker.ContainerReportTaskStatusRequest report : convert2TaskStatusRequests(request)) {
            updateTaskStatus(report);
        }
    }

    /**
     * Stops every task of the instance on its workers and ends the instance FAILED with the reason.
     * Each worker answers before the end destroys its container pool, so the processors' kill runs
     * first; the lock keeps the "killed" reports of the containers from ending it first.
     */
    public synchronized void killInstance(String reason) {
        killed = true;
        LOGGER.info("kill jobInstanceId={}, reason={}", jobInstanceInfo.getJobInstanceId(), reason);
        Worker.MasterKillContainerRequest request = Worker.MasterKillContainerRequest.newBuilder()
            .setJobId(jobInstanceInfo.getJobId())
            .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
            .build();
        for (String workerIdAddr : getAllWorkers()) {
            try {
                FutureUtils.awaitResult(SchedulerxWorker.actorSystem.actorSelection(
                    ActorPathUtil.getContainerRouterPath(workerIdAddr)), request, 5);
            } catch (Throwable e) {
                LOGGER.error("send kill instance request failed, worker={}", workerIdAddr, e);
            }
        }
        updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED, reason);
    }

    /**
     * Stops one task on the worker that runs it; the container reports the task FAILED.
     */
    public void killTask(String uniqueId, String workerId, String workerAddr) {
        String[] ids = uniqueId.split("_");
        Worker.MasterKillContainerRequest request = Worker.MasterKillContainerRequest.newBuilder()
            .setJobId(Long.parseLong(ids[0]))
            .setJobInstanceId(Long.parseLong(ids[1]))
            .setTaskId(Long.parseLong(ids[2]))
            .build();
        String workerIdAddr = workerId + "@" + workerAddr;
        SchedulerxWorker.actorSystem.actorSelection(ActorPathUtil.getContainerRouterPath(workerIdAddr))
            .tell(request, null);
        LOGGER.info("kill task uniqueId={} on worker={}", uniqueId, workerIdAddr);
    }

    /**
     * Runs the given tasks again. Only the masters of map jobs hold tasks that can be retried; a
     * master made for the retry alone leaves the pool again.
     */
    public void retryTasks(List<Server.RetryTaskEntity> retryTaskEntities) {
        LOGGER.warn("jobInstanceId={}, executeMode={} doesn't support retry of tasks",
            jobInstanceInfo.getJobInstanceId(), jobInstanceInfo.getExecuteMode());
        if (getSerialNum() == 0) {
            TaskMasterPool.INSTANCE.remove(jobInstanceInfo.getJobInstanceId());
        }
    }

    public void updateNewInstanceStatus(long serialNum, InstanceStatus newStatus, String result) {
        updateNewInstanceStatus(serialNum, jobInstanceInfo.getJobInstanceId(), newStatus, result);
    }

    /**
     * Takes the status of the instance for the run with this serial number. A status of an older
     * run, of a run already ended, or not final yet changes nothing. A final status ends the run
     * (postFinish first, unless killed): the second-level handler goes on with the next cycle, any
     * other job ends here.
     */
    public synchronized void updateNewInstanceStatus(long serialNum, long jobInstanceId, InstanceStatus newStatus,
                                                     String result) {
        if (instanceStatus.isFinish()) {
            return;
        }
        if (!killed && (serialNum != getSerialNum() || serialNum == finishedSerialNum)) {
            LOGGER.debug("ignore status={} of jobInstanceId={}, serialNum={}, current serialNum={}",
                newStatus, jobInstanceId, serialNum, getSerialNum());
            return;
        }
        if (!newStatus.isFinish()) {
            return;
        }
        finishedSerialNum = serialNum;

        ProcessResult postResult = null;
        if (!killed) {
            try {
                postResult = postFinish(jobInstanceId);
            } catch (Throwable e) {
                LOGGER.error("postFinish of jobInstanceId={} failed", jobInstanceId, e);
                postResult = new ProcessResult(false, ExceptionUtil.getMessage(e));
            }
        }
        if (postResult != null && InstanceStatus.SUCCESS.equals(newStatus)) {
            if (InstanceStatus.FAILED.equals(postResult.getStatus())) {
                newStatus = InstanceStatus.FAILED;
            }
            if (postResult.getResult() != null) {
                result = postResult.getResult();
            }
        }
        if (secondJobHandler != null && !killed) {
            secondJobHandler.finishCycle(serialNum, newStatus, result);
            return;
        }

        instanceStatus = newStatus;
        LOGGER.info("jobInstanceId={} finished, status={}, result={}", jobInstanceId, newStatus.getDescription(),
            result);
        reportInstanceStatus(newStatus, result);

        try {
            destroyContainerPool();
        } catch (Throwable e) {
            LOGGER.error("destroy container pools of jobInstanceId={} failed", jobInstanceId, e);
        }
        try {
            clear();
        } catch (Throwable e) {
            LOGGER.error("clear jobInstanceId={} failed", jobInstanceId, e);
        }
        if (secondJobHandler != null) {
            TimeScheduler.INSTANCE.remove(jobInstanceId);
        }
        TaskMasterPool.INSTANCE.remove(jobInstanceId);
    }

    /**
     * Sends the instance status to the server through the at-least-once delivery actor.
     */
    protected void reportInstanceStatus(InstanceStatus status, String result) {
        Worker.WorkerReportJobInstanceStatusRequest.Builder builder =
            Worker.WorkerReportJobInstanceStatusRequest.newBuilder()
                .setJobId(jobInstanceInfo.getJobId())
                .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                .setStatus(status.getValue());
        if (result != null) {
            builder.setResult(result);
        }
        if (jobInstanceInfo.getGroupId() != null) {
            builder.setGroupId(jobInstanceInfo.getGroupId());
        }
        SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(builder.build(), null);
    }

    public long getSerialNum() {
        return serialNum.get();
    }

    public JobInstanceInfo getJobInstanceInfo() {
        return jobInstanceInfo;
    }

    public boolean isKilled() {
        return killed;
    }

    public InstanceStatus getInstanceStatus() {
        return instanceStatus;
    }

    /**
     * Begins a run: a new serial number, so reports of earlier runs are told apart.
     */
    protected void init() {
        serialNum.incrementAndGet();
        instanceStatus = InstanceStatus.RUNNING;
    }

    protected long aquireTaskId() {
        return taskIdGenerator.getAndIncrement();
    }

    /**
     * Makes later task ids larger than the given one.
     */
    protected void ensureTaskIdAbove(long taskId) {
        long current = taskIdGenerator.get();
        while (current <= taskId && !taskIdGenerator.compareAndSet(current, taskId + 1)) {
            current = taskIdGenerator.get();
        }
    }

    protected ActorContext getActorContext() {
        return actorContext;
    }

    protected List<String> getAllWorkers() {
        List<String> workers = jobInstanceInfo.getAllWorkers();
        return workers != null ? workers : Lists.<String>newArrayList();
    }

    /**
     * The start request of one task of the current run, with everything the container needs.
     */
    protected Worker.MasterStartContainerRequest.Builder convert2StartContainerRequestBuilder(
        JobInstanceInfo jobInstanceInfo, long taskId) {
        Worker.MasterStartContainerRequest.Builder builder = Worker.MasterStartContainerRequest.newBuilder()
            .setJobId(jobInstanceInfo.getJobId())
            .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
            .setTaskId(taskId)
            .setMaxAttempt(jobInstanceInfo.getMaxAttempt())
            .setAttempt(jobInstanceInfo.getAttempt())
            .setSerialNum(getSerialNum())
            .setTimeType(jobInstanceInfo.getTimeType())
            .setInstanceMasterAkkaPath(localTaskRouterPath);
        if (jobInstanceInfo.getScheduleTime() != null) {
            builder.setScheduleTime(jobInstanceInfo.getScheduleTime().getMillis());
        }
        if (jobInstanceInfo.getDataTime() != null) {
            builder.setDataTime(jobInstanceInfo.getDataTime().getMillis());
        }
        if (jobInstanceInfo.getExecuteMode() != null) {
            builder.setExecuteMode(jobInstanceInfo.getExecuteMode());
        }
        if (jobInstanceInfo.getJobType() != null) {
            builder.setJobType(jobInstanceInfo.getJobType());
        }
        if (jobInstanceInfo.getContent() != null) {
            builder.setContent(jobInstanceInfo.getContent());
        }
        if (jobInstanceInfo.getParameters() != null) {
            builder.setParameters(jobInstanceInfo.getParameters());
        }
        if (jobInstanceInfo.getInstanceParameters() != null) {
            builder.setInstanceParameters(jobInstanceInfo.getInstanceParameters());
        }
        if (jobInstanceInfo.getUser() != null) {
            builder.setUser(jobInstanceInfo.getUser());
        }
        if (jobInstanceInfo.getJobName() != null) {
            builder.setJobName(jobInstanceInfo.getJobName());
        }
        if (jobInstanceInfo.getGroupId() != null) {
            builder.setGroupId(jobInstanceInfo.getGroupId());
        }
        if (jobInstanceInfo.getTimeExpression() != null) {
            builder.setTimeExpression(jobInstanceInfo.getTimeExpression());
        }
        if (jobInstanceInfo.getXattrs() != null) {
            builder.setXattrs(jobInstanceInfo.getXattrs());
        }
        if (jobInstanceInfo.getNamespace() != null) {
            builder.setNamespace(jobInstanceInfo.getNamespace());
        }
        if (jobInstanceInfo.getTemplate() != null) {
            builder.setTemplate(jobInstanceInfo.getTemplate());
        }
        if (jobInstanceInfo.getUpstreamData() != null) {
            for (JobInstanceData data : jobInstanceInfo.getUpstreamData()) {
                builder.addUpstreamData(Common.UpstreamData.newBuilder()
                    .setJobName(data.getJobName() != null ? data.getJobName() : "")
                    .setData(data.getData() != null ? data.getData() : "")
                    .build());
            }
        }
        return builder;
    }

    /**
     * Starts the container on the first of the workers that accepts it, and returns that worker;
     * null when none does.
     */
    protected String startContainer(Worker.MasterStartContainerRequest request, List<String> workers) {
        String uniqueId = IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId());
        for (String workerIdAddr : workers) {
            try {
                ActorSelection selection = SchedulerxWorker.actorSystem.actorSelection(
                    ActorPathUtil.getContainerRouterPath(workerIdAddr));
                Worker.MasterStartContainerResponse response =
                    (Worker.MasterStartContainerResponse) FutureUtils.awaitResult(selection, request, 5);
                if (response.getSuccess()) {
                    LOGGER.info("start container uniqueId={} on worker={}", uniqueId, workerIdAddr);
                    return workerIdAddr;
                }
                LOGGER.error("start container uniqueId={} on worker={} failed, {}", uniqueId, workerIdAddr,
                    response.getMessage());
            } catch (Throwable e) {
                LOGGER.error("start container uniqueId={} on worker={} failed", uniqueId, workerIdAddr, e);
            }
            existInvalidWorker = true;
        }
        return null;
    }

    /**
     * True when every task of the current run has a final status.
     */
    protected boolean isJobInstanceFinished() {
        for (TaskStatus status : taskStatusMap.values()) {
            if (!status.isFinish()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks at creation that the job's processor fits this master.
     */
    protected void checkProcessor() throws Exception {
    }

    /**
     * Runs when all tasks of a run ended, before the status is reported. A result with FAILED
     * turns a successful run FAILED; its text becomes the result of the instance.
     */
    public ProcessResult postFinish(long jobInstanceId) {
        return null;
    }

    /**
     * Tells every worker of the instance to drop its container pool of this instance.
     */
    public void destroyContainerPool() {
        for (String workerIdAddr : getAllWorkers()) {
            Worker.MasterDestroyContainerPoolRequest request = Worker.MasterDestroyContainerPoolRequest.newBuilder()
                .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                .setJobId(jobInstanceInfo.getJobId())
                .setWorkerIdAddr(workerIdAddr)
                .setSerialNum(getSerialNum())
                .build();
            SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(request, null);
        }
    }

    /**
     * Progress of the current run as JSON, or null when the master keeps none.
     */
    public String getJobInstanceProgress() {
        return null;
    }

    public void handleWorkerShutdown(String workerIdAddr, boolean withFailover) {
        existInvalidWorker = true;
        LOGGER.warn("worker={} of jobInstanceId={} is down", workerIdAddr, jobInstanceInfo.getJobInstanceId());
    }

    /**
     * Drops the state of the current run.
     */
    public void clear() {
        taskStatusMap.clear();
        aliveCheckWorkerSet.clear();
        existInvalidWorker = false;
    }

    /**
     * The single reports held in a batch report.
     */
    protected List<Worker.ContainerReportTaskStatusRequest> convert2TaskStatusRequests(
        Worker.ContainerBatchReportTaskStatuesRequest request) {
        List<Worker.ContainerReportTaskStatusRequest> reports = Lists.newArrayList();
        for (Worker.TaskStatusInfo info : request.getTaskStatuesList()) {
            Worker.ContainerReportTaskStatusRequest.Builder builder = Worker.ContainerReportTaskStatusRequest
                .newBuilder()
                .setJobId(request.getJobId())
                .setJobInstanceId(request.getJobInstanceId())
                .setTaskId(info.getTaskId())
                .setStatus(info.getStatus())
                .setWorkerAddr(request.getWorkerAddr())
                .setWorkerId(request.getWorkerId())
                .setSerialNum(request.getSerialNum());
            if (info.hasTaskName()) {
                builder.setTaskName(info.getTaskName());
            }
            if (info.hasResult()) {
                builder.setResult(info.getResult());
            }
            if (info.hasProgress()) {
                builder.setProgress(info.getProgress());
            }
            if (info.hasTraceId()) {
                builder.setTraceId(info.getTraceId());
            }
            reports.add(builder.build());
        }
        return reports;
    }
}
