/*
 * Runs one job instance of map tasks as a state machine fed by status reports. submitInstance
 * registers and starts the root task; map and retryTasks register new tasks and hand them to
 * dispatchTasks, which either queues them for pulling or pushes them through pushTasks and
 * startContainers. Every report, whether sent by a worker or made by the master for a failed start
 * or a lost worker, passes through the synchronized handleTaskStatuses, which keeps taskStatusMap,
 * the progress counters and unfinishedTaskCount in step and then calls checkJobInstanceStatus. A
 * task must be registered before a report for it arrives, since reports for unknown tasks are
 * dropped, and clear resets the per-run state between runs.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;
import akka.actor.ActorSelection;

import com.alibaba.schedulerx.common.constants.CommonConstants;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.MapTaskProgress;
import com.alibaba.schedulerx.common.domain.Metrics;
import com.alibaba.schedulerx.common.domain.RouteStrategyInfo;
import com.alibaba.schedulerx.common.domain.TaskProgressCounter;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.common.domain.WorkerProgressCounter;
import com.alibaba.schedulerx.common.domain.enums.RouteStrategyEnum;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Server;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.persistence.TaskPersistence;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.JobProcessorEx;
import com.alibaba.schedulerx.worker.processor.MapReduceJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.metrics.WorkerLoadRegister;
import com.alibaba.schedulerx.worker.route.Router;
import com.alibaba.schedulerx.worker.util.ActorPathUtil;
import com.alibaba.schedulerx.worker.util.JobProcessorUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Master of the jobs whose tasks map sub-tasks: a root task (MAP_TASK_ROOT) runs on one worker,
 * and every page of sub-tasks it (or a sub-task) maps is stored in the task persistence and sent
 * to the workers, pushed by the route of the job or pulled by the workers when the job's xattrs
 * say taskDispatchMode "pull". The master counts the statuses itself; a run ends when no task is
 * left unfinished, FAILED if any task failed. At the end a MapReduceJobProcessor reduces the task
 * results, another JobProcessorEx gets postProcess.
 */
public abstract class MapTaskMaster extends TaskMaster {

    private static final Logger LOGGER = LogFactory.getLogger(MapTaskMaster.class);

    protected static final String MAP_TASK_ROOT_NAME = "MAP_TASK_ROOT";

    /**
     * Compared ignoring case with the taskDispatchMode value of the xattrs, so "Pull" also selects
     * the pull model.
     */
    private static final String PULL_MODEL = "pull";

    /**
     * Assigned by the subclass constructor (GridTaskMaster sets the in-memory H2 store) after this
     * constructor returns; every method that stores, updates or clears tasks relies on it being
     * set by then.
     */
    protected TaskPersistence taskPersistence;

    /**
     * Read from the xattrs once per master; the pageSize parameter of syncPullTasks shadows this
     * field, so a pull is limited by the size the worker asks for.
     */
    protected final int pageSize;
    /**
     * Sent to each task's container as its consumer number.
     */
    protected final int consumerSize;
    protected final int queueSize;
    /**
     * Zero, the default, leaves the attempt fields off every start request; taskAttemptInterval is
     * sent only together with a positive taskMaxAttempt.
     */
    private final int taskMaxAttempt;
    private final int taskAttemptInterval;
    private final boolean pullModel;

    /**
     * Chosen from the route strategy at construction and used for every push; when it also
     * implements WorkerLoadRegister, batch reports feed it each worker's free pool size.
     */
    private final Router router;
    /**
     * Incremented once per routed task and passed to the router, so each route call in the
     * master's life sees a different counter value; clear does not reset it.
     */
    private final AtomicLong loopCount = new AtomicLong(0);

    /**
     * Unfinished tasks of the run: the worker that runs each and its task name.
     */
    private final Map<Long, String> taskWorkerMap = Maps.newConcurrentMap();
    /**
     * Names are looked up here to label the FAILED reports the master makes for a lost worker's
     * tasks.
     */
    private final Map<Long, String> taskNameMap = Maps.newConcurrentMap();

    /**
     * Progress per task name, with the root counted under MAP_TASK_ROOT; counters are made on
     * first use and read by getJobInstanceProgress.
     */
    private final Map<String, TaskProgressCounter> taskProgressMap = Maps.newConcurrentMap();
    /**
     * Keyed by the worker address alone, the part after '@', both when a task is bound and when a
     * report comes in.
     */
    private final Map<String, WorkerProgressCounter> workerProgressMap = Maps.newConcurrentMap();
    /**
     * Results of finished tasks, kept only for reduce jobs and only for reports that carry a
     * result; a copy goes to reduce in postFinish.
     */
    private final Map<Long, String> taskResultMap = Maps.newConcurrentMap();

    /**
     * Tasks waiting for a worker to pull them (pull model).
     */
    private final BlockingQueue<Worker.MasterStartContainerRequest> pullQueue =
        new LinkedBlockingQueue<Worker.MasterStartContainerRequest>();
    /**
     * Workers that already got a task pushed to start their pulling; a worker is added only after
     * its start succeeded.
     */
    private final Set<String> pullWorkers = Sets.newConcurrentHashSet();

    /**
     * Up by one in registerTask, down by one on the first finished status of a task. Example: the
     * root plus three mapped sub-tasks make 4, and the run can end only once all four have
     * reported a finished status.
     */
    private final AtomicLong unfinishedTaskCount = new AtomicLong(0);
    /**
     * Up on each FAILED status taken, down when retryTasks re-registers a FAILED task, so a
     * retried task that then succeeds no longer fails the run.
     */
    private final AtomicLong failedTaskCount = new AtomicLong(0);
    /**
     * Lets handleTaskStatuses recognise the root's report: its result becomes the instance result
     * and it is left out of the persistence update.
     */
    private volatile String rootUniqueId;
    private volatile String rootResult;

    /**
     * Set by checkProcessor; while false, task results are not kept.
     */
    private volatile boolean reduceJob = false;
    /**
     * Guards startMonitorThread so submitInstance and retryTasks start at most one monitor thread;
     * clear leaves it set.
     */
    private volatile boolean monitorStarted = false;

    public MapTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
        String xattrs = jobInstanceInfo.getXattrs();
        this.pageSize = getXAttrsInt(xattrs, "pageSize", CommonConstants.DEFAULT_XATTRS_PAGESIZE);
        this.consumerSize = getXAttrsInt(xattrs, "consumerSize", CommonConstants.DEFAULT_XATTRS_CONSUMERSIZE);
        this.queueSize = getXAttrsInt(xattrs, "queueSize", CommonConstants.DEFAULT_XATTRS_QUEUESIZE);
        this.taskMaxAttempt = getXAttrsInt(xattrs, "taskMaxAttempt", 0);
        this.taskAttemptInterval = getXAttrsInt(xattrs, "taskAttemptInterval", 0);
        this.pullModel = isPullModel(xattrs);
        // A job with no route strategy uses RouteStrategyInfo.DEFAULT.
        RouteStrategyInfo routeStrategyInfo = jobInstanceInfo.getRouteStrategyInfo() != null
            ? jobInstanceInfo.getRouteStrategyInfo() : RouteStrategyInfo.DEFAULT;
        String routerClassName = RouteStrategyEnum.routerClassName(routeStrategyInfo.getType());
        // An empty router class name means the strategy type is unknown, and the master cannot be
        // built.
        if (routerClassName.isEmpty()) {
            throw new IllegalArgumentException("unknown route strategy type " + routeStrategyInfo.getType());
        }
        // The router class name is a format pattern whose placeholder is filled with "worker"; the
        // class is loaded and made through its no-argument constructor, then init gets the
        // strategy content.
        this.router = (Router) Class.forName(String.format(routerClassName, "worker")).newInstance();
        this.router.init(routeStrategyInfo.getStrategyContent());
    }

    @Override
    protected void checkProcessor() throws Exception {
        // Only java jobs load their processor here; for other job types reduceJob stays false and
        // no task results are kept.
        if ("java".equalsIgnoreCase(jobInstanceInfo.getJobType())) {
            JobProcessor processor = JobProcessorUtil.getJavaProcessor(jobInstanceInfo.getContent());
            reduceJob = processor instanceof MapReduceJobProcessor;
        }
    }

    /**
     * Stops a run that would fill a resource of this worker; nothing to check by default.
     */
    protected void doMetricsCheck() throws IOException {
    }

    @Override
    public void submitInstance(JobInstanceInfo jobInstanceInfo) throws Exception {
        // Order matters: init starts the run before anything is counted, a failed metrics check
        // ends the instance FAILED before the monitor starts or any task exists, and the root is
        // registered before its container starts so that an early report finds it in INIT state
        // rather than being dropped as unknown.
        init();
        try {
            doMetricsCheck();
        } catch (IOException e) {
            updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED,
                e.getMessage());
            return;
        }
        startMonitorThread();
        long taskId = aquireTaskId();
        rootUniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), taskId);
        registerTask(taskId, MAP_TASK_ROOT_NAME);
        Worker.MasterStartContainerRequest request =
            convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, MAP_TASK_ROOT_NAME, null).build();
        // startContainer, given every worker, returns the worker that took the root task, or null
        // when none did.
        String workerIdAddr = startContainer(request, getAllWorkers());
        if (workerIdAddr != null) {
            bindTask(taskId, workerIdAddr);
        } else {
            // No worker took the root, so a FAILED report made by this worker ends the run. Trace:
            // unfinishedTaskCount goes from 1 to 0, failedTaskCount from 0 to 1, and rootResult
            // becomes the report's text, so the instance is FAILED with that text as its result.
            handleTaskStatuses(Collections.singletonList(newTaskStatusRequest(taskId, MAP_TASK_ROOT_NAME,
                TaskStatus.FAILED, localWorkerIdAddr, "no worker of " + getAllWorkers() + " could start the root task")));
        }
    }

    /**
     * Takes a page of sub-tasks mapped by a task of this instance. Returns whether the master is
     * overloaded.
     */
    public boolean map(List<ByteString> taskBodies, String taskName) throws Exception {
        // A failed metrics check throws here, before any id is taken, so the caller gets the
        // exception and nothing of the page is registered.
        doMetricsCheck();
        List<Worker.MasterStartContainerRequest> requests = Lists.newArrayList();
        for (ByteString taskBody : taskBodies) {
            // Each body gets a fresh task id and is registered before the whole page is
            // dispatched, so reports for the first tasks can arrive while later ones are still
            // being sent.
            long taskId = aquireTaskId();
            registerTask(taskId, taskName);
            requests.add(convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, taskName, taskBody).build());
        }
        dispatchTasks(requests);
        return false;
    }

    /**
     * Hands out at most pageSize waiting tasks of the current run to the worker that asks.
     */
    public List<Worker.MasterStartContainerRequest> syncPullTasks(long serialNum, int pageSize, String workerIdAddr) {
        List<Worker.MasterStartContainerRequest> requests = Lists.newArrayList();
        // A pull for another run gets an empty list and takes nothing from the queue.
        if (serialNum != getSerialNum()) {
            return requests;
        }
        // drainTo moves up to pageSize requests out of the queue, fewer when fewer are waiting.
        pullQueue.drainTo(requests, pageSize);
        if (!requests.isEmpty()) {
            for (Worker.MasterStartContainerRequest request : requests) {
                bindTask(request.getTaskId(), workerIdAddr);
            }
            // workerIdAddr must have the form id@address; without '@' the index 1 below throws
            // before the try.
            String[] workerInfo = workerIdAddr.split("@");
            // Pulled tasks are stored only after they have left the queue and been bound; a
            // storage failure is logged and the tasks are still returned to the worker.
            try {
                taskPersistence.createTasks(requests, workerInfo[0], workerInfo[1]);
            } catch (Throwable e) {
                LOGGER.error("jobInstanceId={}, store pulled tasks failed", jobInstanceInfo.getJobInstanceId(), e);
            }
        }
        return requests;
    }

    @Override
    public void updateTaskStatus(Worker.ContainerReportTaskStatusRequest request) {
        handleTaskStatuses(Collections.singletonList(request));
    }

    @Override
    public void batchUpdateTaskStatus(Worker.ContainerBatchReportTaskStatuesRequest request) {
        // Only a load-aware router gets the metrics; a missing or empty metrics JSON skips this
        // step and the statuses are still handled.
        if (router instanceof WorkerLoadRegister && request.hasMetricsJson() && !request.getMetricsJson().isEmpty()) {
            Metrics metrics = JsonUtil.fromJson(request.getMetricsJson(), Metrics.class);
            ((WorkerLoadRegister) router).setAvailableSize(request.getWorkerId() + "@" + request.getWorkerAddr(),
                metrics.getSharePoolAvailableSize());
        }
        handleTaskStatuses(convert2TaskStatusRequests(request));
    }

    @Override
    public void retryTasks(List<Server.RetryTaskEntity> retryTaskEntities) {
        if (getSerialNum() == 0) {
            // a master made for the retry alone: the run holds just the retried tasks
            init();
            startMonitorThread();
        }
        List<Worker.MasterStartContainerRequest> requests = Lists.newArrayList();
        // Same lock as handleTaskStatuses, so the status read and the re-registration of each task
        // cannot interleave with a report for it.
        synchronized (this) {
            for (Server.RetryTaskEntity entity : retryTaskEntities) {
                long taskId = entity.getTaskId();
                String uniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(),
                    taskId);
                TaskStatus oldStatus = taskStatusMap.get(uniqueId);
                // A task that is still unfinished in this run is skipped, so it is not started
                // twice.
                if (oldStatus != null && !oldStatus.isFinish()) {
                    continue;
                }
                // Example: with 2 failed tasks, retrying one brings the count to 1; if that retry
                // succeeds, the run still ends FAILED because of the other.
                if (TaskStatus.FAILED.equals(oldStatus)) {
                    failedTaskCount.decrementAndGet();
                }
                ensureTaskIdAbove(taskId);
                // registerTask resets the status to INIT and counts the task as unfinished again;
                // without this, its new reports would be dropped because its old status is
                // finished.
                registerTask(taskId, entity.getTaskName());
                requests.add(convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, entity.getTaskName(),
                    entity.hasTaskBody() ? entity.getTaskBody() : null).build());
            }
        }
        LOGGER.info("jobInstanceId={} retry {} tasks", jobInstanceInfo.getJobInstanceId(), requests.size());
        // Dispatch runs after the lock is released, so waiting for workers to start containers
        // does not hold the master's lock during the loop above.
        dispatchTasks(requests);
    }

    /**
     * Sends tasks out: to the pull queue in the pull model, else pushed along the route.
     */
    protected void dispatchTasks(List<Worker.MasterStartContainerRequest> requests) {
        // An empty page changes nothing, not even the pull seeding.
        if (requests.isEmpty()) {
            return;
        }
        if (pullModel) {
            // Queued tasks count as unfinished and also hold back the end check until the queue is
            // empty; seeding then pushes one task to each worker not yet pulling.
            pullQueue.addAll(requests);
            seedPullWorkers();
        } else {
            pushTasks(requests);
        }
    }

    /**
     * Routes each task to a worker and starts them there, one batch per worker.
     */
    protected void pushTasks(List<Worker.MasterStartContainerRequest> requests) {
        // Grouped per worker in the order the workers were first chosen; each task is routed on
        // its own.
        Map<String, List<Worker.MasterStartContainerRequest>> worker2Requests = Maps.newLinkedHashMap();
        List<Worker.MasterStartContainerRequest> unrouted = Lists.newArrayList();
        List<String> workers = getAllWorkers();
        for (Worker.MasterStartContainerRequest request : requests) {
            String workerIdAddr = router.route(jobInstanceInfo.getAppGroupId(), jobInstanceInfo.getJobId(), workers,
                jobInstanceInfo.getTargetWorkerAddrsMap(), loopCount.getAndIncrement(), localWorkerIdAddr);
            // A task the router cannot place is failed, reported in this worker's name, after the
            // routed ones were started.
            if (workerIdAddr == null || workerIdAddr.isEmpty()) {
                unrouted.add(request);
                continue;
            }
            List<Worker.MasterStartContainerRequest> workerRequests = worker2Requests.get(workerIdAddr);
            if (workerRequests == null) {
                workerRequests = Lists.newArrayList();
                worker2Requests.put(workerIdAddr, workerRequests);
            }
            workerRequests.add(request);
        }
        for (Map.Entry<String, List<Worker.MasterStartContainerRequest>> entry : worker2Requests.entrySet()) {
            // Each worker's tasks go out in size-limited batches; a failed batch fails only its
            // own tasks.
            for (List<Worker.MasterStartContainerRequest> batch : splitBySize(entry.getValue())) {
                startContainers(entry.getKey(), batch);
            }
        }
        if (!unrouted.isEmpty()) {
            failTasks(unrouted, localWorkerIdAddr, "no worker to route the task to");
        }
    }

    /**
     * Stores the tasks under the worker and starts their containers there. When that fails the
     * tasks are FAILED.
     */
    protected boolean startContainers(String workerIdAddr, List<Worker.MasterStartContainerRequest> requests) {
        String[] workerInfo = workerIdAddr.split("@");
        // Tasks are bound before storing and sending, so the worker joins the alive checks and, if
        // it is lost, its unfinished tasks can be found and failed. A failed start unbinds them
        // again, because the FAILED reports remove finished tasks from taskWorkerMap.
        for (Worker.MasterStartContainerRequest request : requests) {
            bindTask(request.getTaskId(), workerIdAddr);
        }
        try {
            taskPersistence.createTasks(requests, workerInfo[0], workerInfo[1]);
            Worker.MasterBatchStartContainersRequest request = Worker.MasterBatchStartContainersRequest.newBuilder()
                .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                .addAllStartReqs(requests)
                .build();
            ActorSelection selection = SchedulerxWorker.actorSystem.actorSelection(
                ActorPathUtil.getContainerRouterPath(workerIdAddr));
            // Waits for the worker's answer with a limit of 30; a timeout throws and takes the
            // failure path below.
            Worker.MasterBatchStartContainersResponse response =
                (Worker.MasterBatchStartContainersResponse) FutureUtils.awaitResult(selection, request, 30);
            // A refusal is turned into an exception so that it is handled like a send failure.
            if (!response.getSuccess()) {
                throw new IOException("worker " + workerIdAddr + " refused to start the containers");
            }
            return true;
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={}, start {} containers on worker={} failed",
                jobInstanceInfo.getJobInstanceId(), requests.size(), workerIdAddr, e);
            existInvalidWorker = true;
            // Every task of the batch is marked FAILED with the error text, which can end the run
            // if nothing else is unfinished.
            failTasks(requests, workerIdAddr, "start container failed: " + ExceptionUtil.getMessage(e));
            return false;
        }
    }

    /**
     * The requests in batches of at most half the largest message that Akka remoting sends (a
     * larger one is dropped); a single larger request makes a batch of its own.
     */
    private List<List<Worker.MasterStartContainerRequest>> splitBySize(List<Worker.MasterStartContainerRequest> requests) {
        // Example: with a frame size of 1,000,000 bytes the limit is 500,000; requests of 300,000,
        // 150,000 and 100,000 bytes give the batches [300,000, 150,000] and [100,000], since
        // 450,000 plus 100,000 passes the limit.
        long limit = SchedulerxWorker.actorSystem.settings().config().getBytes("akka.remote.netty.tcp.maximum-frame-size") / 2;
        List<List<Worker.MasterStartContainerRequest>> batches = Lists.newArrayList();
        List<Worker.MasterStartContainerRequest> batch = Lists.newArrayList();
        long size = 0;
        for (Worker.MasterStartContainerRequest request : requests) {
            // The non-empty check keeps a request larger than the limit from closing an empty
            // batch; that request starts a batch of its own instead.
            if (!batch.isEmpty() && size + request.getSerializedSize() > limit) {
                batches.add(batch);
                batch = Lists.newArrayList();
                size = 0;
            }
            batch.add(request);
            size += request.getSerializedSize();
        }
        if (!batch.isEmpty()) {
            batches.add(batch);
        }
        return batches;
    }

    /**
     * Pull model: a worker starts pulling once it runs a task of the instance, so every worker
     * that has none yet gets one task pushed.
     */
    private void seedPullWorkers() {
        for (String workerIdAddr : getAllWorkers()) {
            if (pullWorkers.contains(workerIdAddr)) {
                continue;
            }
            // One task per new worker; when the queue runs dry, the remaining workers wait for the
            // next dispatch.
            Worker.MasterStartContainerRequest request = pullQueue.poll();
            if (request == null) {
                return;
            }
            // A failed start fails the polled task instead of putting it back, and leaves the
            // worker unmarked so it is tried again at the next dispatch.
            if (startContainers(workerIdAddr, Collections.singletonList(request))) {
                pullWorkers.add(workerIdAddr);
            }
        }
    }

    /**
     * Counts the reports of the current run once per task and status change, removes finished
     * tasks from the persistence and ends the run when no task is left.
     */
    protected synchronized void handleTaskStatuses(List<Worker.ContainerReportTaskStatusRequest> reports) {
        List<Worker.ContainerReportTaskStatusRequest> finishedReports = Lists.newArrayList();
        for (Worker.ContainerReportTaskStatusRequest report : reports) {
            // Reports from an earlier run, told apart by serial number, are ignored.
            if (!isValidSerialNum(report.getSerialNum())) {
                continue;
            }
            long taskId = report.getTaskId();
            String uniqueId = IdUtil.getUniqueId(report.getJobId(), report.getJobInstanceId(), taskId);
            TaskStatus oldStatus = taskStatusMap.get(uniqueId);
            TaskStatus taskStatus = TaskStatus.parseValue(report.getStatus());
            // Skips reports for tasks not registered in this run, for tasks already finished, and
            // repeats of the current status. Example: RUNNING, RUNNING, SUCCESS counts one running
            // and one success, and a FAILED after SUCCESS is ignored until a retry registers the
            // task again.
            if (oldStatus == null || oldStatus.isFinish() || oldStatus.equals(taskStatus)) {
                continue;
            }
            taskStatusMap.put(uniqueId, taskStatus);

            String taskName = taskNameMap.get(taskId);
            // Falls back to the report's name, or to empty, when the master has no name for the
            // task.
            if (taskName == null) {
                taskName = report.hasTaskName() ? report.getTaskName() : "";
            }
            TaskProgressCounter taskCounter = getTaskProgressCounter(taskName);
            WorkerProgressCounter workerCounter = getWorkerProgressCounter(report.getWorkerAddr());
            if (TaskStatus.RUNNING.equals(taskStatus)) {
                taskCounter.incrementRunning();
                workerCounter.incrementRunning();
            } else if (TaskStatus.SUCCESS.equals(taskStatus)) {
                taskCounter.incrementSuccess();
                workerCounter.incrementSuccess();
            } else if (TaskStatus.FAILED.equals(taskStatus)) {
                taskCounter.incrementFailed();
                workerCounter.incrementFailed();
                failedTaskCount.incrementAndGet();
            }

            // A finished status frees the task's bindings; unfinishedTaskCount drops only once per
            // task, because a finished task is skipped above from then on.
            if (taskStatus.isFinish()) {
                unfinishedTaskCount.decrementAndGet();
                taskWorkerMap.remove(taskId);
                taskNameMap.remove(taskId);
                if (reduceJob && report.hasResult()) {
                    taskResultMap.put(taskId, report.getResult());
                }
                // The root's result is kept for the instance result; only sub-tasks go into the
                // persistence update below.
                if (uniqueId.equals(rootUniqueId)) {
                    rootResult = report.hasResult() ? report.getResult() : null;
                } else {
                    finishedReports.add(report);
                }
            }
            onTaskStatusChanged(report, taskStatus);
        }
        // One persistence update per batch of reports; a failure is only logged, and the counts
        // already taken stand.
        if (!finishedReports.isEmpty()) {
            try {
                taskPersistence.updateTaskStatues(finishedReports);
            } catch (Throwable e) {
                LOGGER.error("jobInstanceId={}, update task statuses failed", jobInstanceInfo.getJobInstanceId(), e);
            }
        }
        // Runs after every batch, even one whose reports were all skipped.
        checkJobInstanceStatus();
    }

    /**
     * Whether a report of this serial number belongs to the current run.
     */
    protected boolean isValidSerialNum(long serialNum) {
        return serialNum == getSerialNum();
    }

    /**
     * Called for every change of a task's status that was taken, under the master's lock.
     */
    protected void onTaskStatusChanged(Worker.ContainerReportTaskStatusRequest report, TaskStatus taskStatus) {
    }

    /**
     * Ends the run when it has tasks and none is left unfinished.
     */
    protected synchronized void checkJobInstanceStatus() {
        long serialNum = getSerialNum();
        // The run ends only when at least one task was registered, none is unfinished and no task
        // waits to be pulled. Example: a root and 3 sub-tasks all SUCCESS, with an empty queue,
        // end the run SUCCESS.
        if (taskStatusMap.isEmpty() || unfinishedTaskCount.get() > 0 || !pullQueue.isEmpty()) {
            return;
        }
        InstanceStatus newStatus = InstanceStatus.SUCCESS;
        // The root's result becomes the instance result, also on success; only when the root gave
        // none does a failed run report how many tasks failed, e.g. "3 tasks failed".
        String result = rootResult;
        if (failedTaskCount.get() > 0) {
            newStatus = InstanceStatus.FAILED;
            if (result == null) {
                result = failedTaskCount.get() + " tasks failed";
            }
        }
        updateNewInstanceStatus(serialNum, jobInstanceInfo.getJobInstanceId(), newStatus, result);
    }

    /**
     * Ends as FAILED the unfinished tasks that ran on a lost worker, and routes no more tasks to it.
     */
    @Override
    public void handleWorkerShutdown(String workerIdAddr, boolean withFailover) {
        super.handleWorkerShutdown(workerIdAddr, withFailover);
        // The lost worker leaves the alive checks at once, so the monitor does not probe it again.
        aliveCheckWorkerSet.remove(workerIdAddr);
        try {
            // When the worker list is fixed, removal throws and is only logged; the tasks on that
            // worker are still failed below.
            getAllWorkers().remove(workerIdAddr);
        } catch (UnsupportedOperationException e) {
            LOGGER.warn("worker list of jobInstanceId={} is fixed", jobInstanceInfo.getJobInstanceId());
        }
        List<Worker.ContainerReportTaskStatusRequest> reports = Lists.newArrayList();
        // taskWorkerMap holds only unfinished tasks, so only those get a FAILED report, made in
        // the lost worker's name; finished tasks keep their status.
        for (Map.Entry<Long, String> entry : taskWorkerMap.entrySet()) {
            if (workerIdAddr.equals(entry.getValue())) {
                reports.add(newTaskStatusRequest(entry.getKey(), taskNameMap.get(entry.getKey()), TaskStatus.FAILED,
                    workerIdAddr, "worker " + workerIdAddr + " is down"));
            }
        }
        handleTaskStatuses(reports);
    }

    @Override
    public ProcessResult postFinish(long jobInstanceId) {
        // Only java jobs have a processor to reduce or post-process; other types get null.
        if (!"java".equalsIgnoreCase(jobInstanceInfo.getJobType())) {
            return null;
        }
        try {
            Map<Long, TaskStatus> taskStatuses = Maps.newHashMap();
            for (Map.Entry<String, TaskStatus> entry : taskStatusMap.entrySet()) {
                String uniqueId = entry.getKey();
                // The task id is the text after the last '_' of the unique id, e.g. an id ending
                // in "_7" gives task 7.
                taskStatuses.put(Long.valueOf(uniqueId.substring(uniqueId.lastIndexOf('_') + 1)), entry.getValue());
            }
            JobContext context = JobContext.newBuilder()
                .setJobId(jobInstanceInfo.getJobId())
                .setJobInstanceId(jobInstanceId)
                .setJobType(jobInstanceInfo.getJobType())
                .setContent(jobInstanceInfo.getContent())
                .setScheduleTime(jobInstanceInfo.getScheduleTime())
                .setDataTime(jobInstanceInfo.getDataTime())
                .setJobParameters(jobInstanceInfo.getParameters())
                .setInstanceParameters(jobInstanceInfo.getInstanceParameters())
                .setUser(jobInstanceInfo.getUser())
                .setGroupId(jobInstanceInfo.getGroupId())
                .setExecuteMode(jobInstanceInfo.getExecuteMode())
                .setXAttrs(jobInstanceInfo.getXattrs())
                .setSerialNum(getSerialNum())
                .setTaskResults(Maps.newHashMap(taskResultMap))
                .setTaskStatuses(taskStatuses)
                .build();
            // The processor is loaded again from the job content; the reduce check comes first, so
            // a MapReduceJobProcessor gets reduce, not postProcess.
            JobProcessor processor = JobProcessorUtil.getJavaProcessor(jobInstanceInfo.getContent());
            if (processor instanceof MapReduceJobProcessor) {
                return ((MapReduceJobProcessor) processor).reduce(context);
            } else if (processor instanceof JobProcessorEx) {
                return ((JobProcessorEx) processor).postProcess(context);
            }
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={} reduce/postProcess failed", jobInstanceId, e);
            // Any error in loading or running the processor becomes a failed result carrying the
            // error message.
            return new ProcessResult(false, ExceptionUtil.getMessage(e));
        }
        // Null when the processor is neither kind.
        return null;
    }

    @Override
    public String getJobInstanceProgress() {
        MapTaskProgress progress = new MapTaskProgress();
        progress.setTaskProgress(taskProgressMap.values());
        progress.setWorkerProgress(workerProgressMap.values());
        return JsonUtil.toJson(progress);
    }

    @Override
    public void clear() {
        // Resets every per-run count and map so that the next run starts from zero; loopCount and
        // monitorStarted are kept, so the monitor thread is not started a second time.
        super.clear();
        taskWorkerMap.clear();
        taskNameMap.clear();
        taskProgressMap.clear();
        workerProgressMap.clear();
        taskResultMap.clear();
        pullQueue.clear();
        pullWorkers.clear();
        unfinishedTaskCount.set(0);
        failedTaskCount.set(0);
        rootUniqueId = null;
        rootResult = null;
        try {
            // The stored tasks of the instance are removed too; a failure is only logged.
            taskPersistence.clearTasks(jobInstanceInfo.getJobInstanceId());
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={}, clear tasks failed", jobInstanceInfo.getJobInstanceId(), e);
        }
    }

    /**
     * The start request of a task with its name and body (none for the root task).
     */
    protected Worker.MasterStartContainerRequest.Builder convert2StartContainerRequestBuilder(
        JobInstanceInfo jobInstanceInfo, long taskId, String taskName, ByteString taskBody) {
        // The base request from the two-argument overload gets the consumer number; name and body
        // are set only when given, so the root request carries no body.
        Worker.MasterStartContainerRequest.Builder builder =
            convert2StartContainerRequestBuilder(jobInstanceInfo, taskId).setConsumerNum(consumerSize);
        if (taskName != null) {
            builder.setTaskName(taskName);
        }
        if (taskBody != null) {
            builder.setTask(taskBody);
        }
        if (taskMaxAttempt > 0) {
            builder.setTaskMaxAttempt(taskMaxAttempt).setTaskAttemptInterval(taskAttemptInterval);
        }
        return builder;
    }

    /**
     * A new task of the current run, not yet sent to a worker.
     */
    protected void registerTask(long taskId, String taskName) {
        // A null name is stored as empty, so no name map or progress counter is keyed by null.
        if (taskName == null) {
            taskName = "";
        }
        // INIT status is what makes handleTaskStatuses accept the first report for the task.
        taskStatusMap.put(IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), taskId),
            TaskStatus.INIT);
        taskNameMap.put(taskId, taskName);
        // The task name's total counts at registration, before any worker is chosen; the worker's
        // total counts later, in bindTask.
        getTaskProgressCounter(taskName).incrementTotal();
        unfinishedTaskCount.incrementAndGet();
    }

    /**
     * Records that the task goes to the worker.
     */
    private void bindTask(long taskId, String workerIdAddr) {
        taskWorkerMap.put(taskId, workerIdAddr);
        aliveCheckWorkerSet.add(workerIdAddr);
        // Example: "abc@host:port" counts under "host:port", the same key that reports use for
        // their worker address.
        getWorkerProgressCounter(workerIdAddr.substring(workerIdAddr.indexOf('@') + 1)).incrementTotal();
    }

    /**
     * Master-made FAILED reports, in the given worker's name, for tasks whose start failed or that
     * could not be routed.
     */
    private void failTasks(List<Worker.MasterStartContainerRequest> requests, String workerIdAddr, String reason) {
        List<Worker.ContainerReportTaskStatusRequest> reports = Lists.newArrayList();
        for (Worker.MasterStartContainerRequest request : requests) {
            reports.add(newTaskStatusRequest(request.getTaskId(), request.getTaskName(), TaskStatus.FAILED,
                workerIdAddr, reason));
        }
        handleTaskStatuses(reports);
    }

    /**
     * A status report made by the master itself for a task of the current run.
     */
    protected Worker.ContainerReportTaskStatusRequest newTaskStatusRequest(long taskId, String taskName,
                                                                           TaskStatus status, String workerIdAddr,
                                                                           String result) {
        // A worker id with no '@' gives an empty worker address, e.g. "abc" yields id "abc" and
        // address ""; the current serial number set below makes isValidSerialNum accept the
        // report.
        String[] workerInfo = workerIdAddr.split("@");
        Worker.ContainerReportTaskStatusRequest.Builder builder = Worker.ContainerReportTaskStatusRequest.newBuilder()
            .setJobId(jobInstanceInfo.getJobId())
            .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
            .setTaskId(taskId)
            .setStatus(status.getValue())
            .setWorkerId(workerInfo[0])
            .setWorkerAddr(workerInfo.length > 1 ? workerInfo[1] : "")
            .setSerialNum(getSerialNum());
        if (taskName != null) {
            builder.setTaskName(taskName);
        }
        if (result != null) {
            builder.setResult(result);
        }
        return builder.build();
    }

    private TaskProgressCounter getTaskProgressCounter(String taskName) {
        TaskProgressCounter counter = taskProgressMap.get(taskName);
        if (counter == null) {
            // putIfAbsent followed by get makes racing callers share one counter.
            taskProgressMap.putIfAbsent(taskName, new TaskProgressCounter(taskName));
            counter = taskProgressMap.get(taskName);
        }
        return counter;
    }

    private WorkerProgressCounter getWorkerProgressCounter(String workerAddr) {
        WorkerProgressCounter counter = workerProgressMap.get(workerAddr);
        if (counter == null) {
            workerProgressMap.putIfAbsent(workerAddr, new WorkerProgressCounter(workerAddr));
            counter = workerProgressMap.get(workerAddr);
        }
        return counter;
    }

    /**
     * Every 5 s while the instance lives: checks the workers holding tasks (a worker that does not
     * answer is lost), reports the progress (not for second-level jobs) and checks for the end.
     */
    protected synchronized void startMonitorThread() {
        // Checked under the lock, so concurrent callers start at most one thread.
        if (monitorStarted) {
            return;
        }
        monitorStarted = true;
        final String jobIdAndInstanceId = jobInstanceInfo.getJobId() + "_" + jobInstanceInfo.getJobInstanceId();
        // Second-level jobs skip the progress report but still get the alive checks and end
        // checks.
        final boolean secondJob = jobInstanceInfo.getTimeType() == TimeType.SECOND_DELAY.getValue();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!instanceStatus.isFinish()) {
                    try {
                        Thread.sleep(5000);
                        // Iterates over a copy because handleWorkerShutdown removes entries during
                        // the loop.
                        for (String workerIdAddr : Lists.newArrayList(aliveCheckWorkerSet)) {
                            if (workerIdAddr.equals(localWorkerIdAddr)) {
                                continue;
                            }
                            try {
                                ActorSelection selection = SchedulerxWorker.actorSystem.actorSelection(
                                    ActorPathUtil.getWorkerHeartbeatRouterPath(workerIdAddr));
                                FutureUtils.awaitResult(selection, Worker.MasterCheckWorkerAliveRequest.newBuilder()
                                    .setJobInstanceId(jobInstanceInfo.getJobInstanceId()).build(), 5);
                            } catch (TimeoutException e) {
                                handleWorkerShutdown(workerIdAddr, true);
                            }
                        }
                        if (!secondJob && !instanceStatus.isFinish()) {
                            SERVER_DISCOVERY.getMapMasterRouter().tell(
                                Worker.WorkerReportJobInstanceProgressRequest.newBuilder()
                                    .setJobId(jobInstanceInfo.getJobId())
                                    .setJobInstanceId(jobInstanceInfo.getJobInstanceId())
                                    .setProgress(getJobInstanceProgress())
                                    .build(), null);
                        }
                        checkJobInstanceStatus();
                    } catch (InterruptedException e) {
                        // An interrupt stops the monitor for good.
                        break;
                    } catch (Throwable e) {
                        LOGGER.error("monitor of jobInstance={} failed", jobIdAndInstanceId, e);
                    }
                }
            }
        }, "Schedulerx-MapTaskMaster-monitor-thread-" + jobIdAndInstanceId).start();
    }

    /**
     * Whether the xattrs of a job ask for the pull model.
     */
    public static boolean isPullModel(String xattrs) {
        // Missing, blank or unparsable xattrs, or no taskDispatchMode key, mean push. Example:
        // {"taskDispatchMode":"PULL"} is pull, while a non-primitive value is not.
        JsonObject object = parseXAttrs(xattrs);
        if (object == null || !object.has("taskDispatchMode")) {
            return false;
        }
        JsonElement element = object.get("taskDispatchMode");
        return element.isJsonPrimitive() && PULL_MODEL.equalsIgnoreCase(element.getAsString());
    }

    /**
     * A number of the xattrs of a job (JSON), or the default when absent.
     */
    public static int getXAttrsInt(String xattrs, String key, int defaultValue) {
        // Example: {"pageSize":50} and {"pageSize":"50"} both give 50, while {"pageSize":"abc"} or
        // a nested object gives the default.
        JsonObject object = parseXAttrs(xattrs);
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return defaultValue;
        }
        try {
            return object.get(key).getAsInt();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static JsonObject parseXAttrs(String xattrs) {
        // Null and blank text give null, and so does any parse error, so callers fall back to
        // their defaults.
        if (xattrs == null || xattrs.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonUtil.fromJson(xattrs, JsonObject.class);
        } catch (Throwable e) {
            return null;
        }
    }
}
