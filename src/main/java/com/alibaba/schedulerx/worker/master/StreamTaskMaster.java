/*
 * Runs a stream job: each batch is one run of the root task plus the sub-tasks that root maps.
 * submitInstance builds the bounded push queue and its handler before starting the first batch.
 * Per-batch state lives in maps keyed by batch number, which equals the serial number of that
 * batch's run. Reports are accepted for any batch still in openBatches, and onTaskStatusChanged
 * updates counters or decides whether the stream continues. checkJobInstanceStatus closes finished
 * batches and ends the instance under the same lock that startBatch takes.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.constants.CommonConstants;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.StreamJobProgress;
import com.alibaba.schedulerx.common.domain.StreamJobProgressDetail;
import com.alibaba.schedulerx.common.domain.TaskProgressCounter;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.alibaba.schedulerx.worker.batch.ReqQueue;
import com.alibaba.schedulerx.worker.batch.StreamTaskPushReqHandler;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.persistence.H2MemoryPersistence;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Master of stream jobs. The root task is the producer: every run of it is a batch, numbered by a
 * new serial number, and the sub-tasks it maps go through a StreamTaskPushReqHandler, which
 * dispatches them with at most globalConsumerSize (xattrs) tasks running. When the root of a batch
 * succeeds having mapped tasks the next batch starts; a root that maps nothing (or fails) ends the
 * stream. A batch is done when all its tasks were dispatched and the task persistence holds none
 * of them any more; the instance ends when the stream ended and every batch is done.
 */
public class StreamTaskMaster extends MapTaskMaster {

    private static final Logger LOGGER = LogFactory.getLogger(StreamTaskMaster.class);

    /**
     * Bound of the push queue, also reported as capacity in the progress.
     */
    private static final int PUSH_QUEUE_CAPACITY = 100000;

    /**
     * Read once from xattrs. It sizes the push handler and is also the queue length above which
     * map reports overload.
     */
    private final int globalConsumerSize;
    private ReqQueue<Worker.MasterStartContainerRequest> pushQueue;
    private StreamTaskPushReqHandler<Worker.MasterStartContainerRequest> pushHandler;
    /**
     * One thread starts the following batch, so batches start one at a time and off the thread
     * that handles the root's report.
     */
    private final ExecutorService batchStarter = Executors.newSingleThreadExecutor();

    /**
     * Batches by number: their root task, and the count of tasks mapped and dispatched.
     */
    private final Map<Long, StreamJobProgressDetail> batchDetailMap = Maps.newConcurrentMap();
    /**
     * Root task id of each batch, used to tell root reports from sub-task reports.
     */
    private final Map<Long, Long> batchRootMap = Maps.newConcurrentMap();
    private final Map<Long, AtomicLong> mappedCountMap = Maps.newConcurrentMap();
    /**
     * Counts requests that went through batchDispatchTasks. A batch cannot close while this count
     * is below its mapped count.
     */
    private final Map<Long, AtomicLong> dispatchedCountMap = Maps.newConcurrentMap();
    /**
     * Batches not yet closed. Reports are accepted for any of them, not only the latest serial
     * number.
     */
    private final List<Long> openBatches = Collections.synchronizedList(Lists.<Long>newArrayList());
    private final TaskProgressCounter totalCounter = new TaskProgressCounter("total");
    /**
     * Counts failed root runs and failed sub-tasks across all batches; any value above 0 makes the
     * instance FAILED.
     */
    private final AtomicLong failedCount = new AtomicLong(0);
    /**
     * Cleared when a root ends the stream or the instance is killed; the instance can end only
     * after this turns false.
     */
    private volatile boolean producing = true;

    public StreamTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
        this.taskPersistence = H2MemoryPersistence.getInstance();
        this.taskPersistence.initTable();
        this.globalConsumerSize = getXAttrsInt(jobInstanceInfo.getXattrs(), "globalConsumerSize",
            CommonConstants.DEFAULT_XATTRS_GLOBAL_CONSUMER_SIZE);
    }

    @Override
    public void submitInstance(JobInstanceInfo jobInstanceInfo) throws Exception {
        // The queue must exist and be initialised before the handler that consumes it. The handler
        // is started before the first batch so that mapped tasks have a consumer.
        pushQueue = new ReqQueue<Worker.MasterStartContainerRequest>(jobInstanceInfo.getJobInstanceId(),
            PUSH_QUEUE_CAPACITY);
        pushQueue.init();
        pushHandler = new StreamTaskPushReqHandler<Worker.MasterStartContainerRequest>(
            jobInstanceInfo.getJobInstanceId(), globalConsumerSize, globalConsumerSize, pushQueue);
        pushHandler.start();
        startMonitorThread();
        startBatch();
    }

    /**
     * Starts the next batch: a new serial number and a run of the root task.
     */
    private void startBatch() {
        long taskId;
        long batchNo;
        // Holding the same lock as checkJobInstanceStatus and updateNewInstanceStatus keeps the
        // instance from ending between this check and the batch being opened.
        synchronized (this) {
            if (killed || instanceStatus.isFinish()) {
                return;
            }
            // init bumps the serial number, and the new value becomes the batch number for every
            // map of the root's run.
            init();
            batchNo = getSerialNum();
            taskId = aquireTaskId();
            batchRootMap.put(batchNo, taskId);
            mappedCountMap.put(batchNo, new AtomicLong(0));
            dispatchedCountMap.put(batchNo, new AtomicLong(0));
            StreamJobProgressDetail detail = new StreamJobProgressDetail(batchNo, System.currentTimeMillis(),
                new TaskProgressCounter(String.valueOf(batchNo)));
            detail.setStatus(TaskStatus.RUNNING.getValue());
            batchDetailMap.put(batchNo, detail);
            openBatches.add(batchNo);
            // The batch is opened before the root is started, so the root's reports already pass
            // isValidSerialNum.
            registerTask(taskId, MAP_TASK_ROOT_NAME);
        }
        LOGGER.info("jobInstanceId={} start batch {}", jobInstanceInfo.getJobInstanceId(), batchNo);
        // The root is started outside the lock because startContainer may wait up to 5 seconds per
        // worker. Its request carries no task body.
        Worker.MasterStartContainerRequest request =
            convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, MAP_TASK_ROOT_NAME, null).build();
        if (startContainer(request, getAllWorkers()) == null) {
            // If no worker starts the root, the master handles it as a FAILED report of the root
            // from the local worker.
            handleTaskStatuses(Collections.singletonList(newTaskStatusRequest(taskId, MAP_TASK_ROOT_NAME,
                TaskStatus.FAILED, localWorkerIdAddr, "no worker could start the root task")));
        }
    }

    /**
     * Queues the tasks of the current batch for dispatch; reports overload while more than
     * globalConsumerSize tasks wait.
     */
    @Override
    public boolean map(List<ByteString> taskBodies, String taskName) throws Exception {
        // Tasks belong to the current serial number. The next batch starts only after this root
        // succeeds, so while the root runs this is its batch.
        long batchNo = getSerialNum();
        AtomicLong mappedCount = mappedCountMap.get(batchNo);
        TaskProgressCounter batchCounter = batchDetailMap.get(batchNo).getTaskProgressCounter();
        for (ByteString taskBody : taskBodies) {
            long taskId = aquireTaskId();
            registerTask(taskId, taskName);
            // The mapped count rises before the request is queued, so the dispatched count can
            // never catch up with a task still being mapped.
            mappedCount.incrementAndGet();
            totalCounter.incrementTotal();
            batchCounter.incrementTotal();
            pushHandler.submitRequest(
                convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, taskName, taskBody).build());
        }
        // Overload is the queued count above globalConsumerSize: with a size of 5, six queued
        // requests return true.
        return pushQueue.size() > globalConsumerSize;
    }

    /**
     * Dispatches a batch of queued tasks along the route of the job.
     */
    public void batchDispatchTasks(List<Worker.MasterStartContainerRequest> requests) {
        try {
            pushTasks(requests);
        } finally {
            for (Worker.MasterStartContainerRequest request : requests) {
                AtomicLong dispatchedCount = dispatchedCountMap.get(request.getSerialNum());
                if (dispatchedCount != null) {
                    dispatchedCount.incrementAndGet();
                }
            }
        }
    }

    @Override
    protected boolean isValidSerialNum(long serialNum) {
        return openBatches.contains(serialNum);
    }

    @Override
    protected void onTaskStatusChanged(Worker.ContainerReportTaskStatusRequest report, TaskStatus taskStatus) {
        long batchNo = report.getSerialNum();
        Long rootTaskId = batchRootMap.get(batchNo);
        StreamJobProgressDetail detail = batchDetailMap.get(batchNo);
        // A report from the batch's root decides whether the stream goes on, and is not counted as
        // a sub-task.
        if (rootTaskId != null && rootTaskId == report.getTaskId()) {
            if (TaskStatus.FAILED.equals(taskStatus)) {
                failedCount.incrementAndGet();
            }
            if (taskStatus.isFinish()) {
                AtomicLong mappedCount = mappedCountMap.get(batchNo);
                // Only a successful root that mapped at least one task starts another batch. For
                // example, a root that succeeds after mapping 0 tasks ends the stream.
                if (TaskStatus.SUCCESS.equals(taskStatus) && mappedCount != null && mappedCount.get() > 0) {
                    batchStarter.submit(new Runnable() {
                        @Override
                        public void run() {
                            startBatch();
                        }
                    });
                } else {
                    LOGGER.info("jobInstanceId={} stream ends with batch {}", jobInstanceInfo.getJobInstanceId(),
                        batchNo);
                    producing = false;
                }
            }
            return;
        }
        TaskProgressCounter batchCounter = detail != null ? detail.getTaskProgressCounter() : null;
        // RUNNING, SUCCESS and FAILED each count once in the total and the batch counter; other
        // statuses change no counter.
        if (TaskStatus.RUNNING.equals(taskStatus)) {
            totalCounter.incrementRunning();
            if (batchCounter != null) {
                batchCounter.incrementRunning();
            }
        } else if (TaskStatus.SUCCESS.equals(taskStatus)) {
            totalCounter.incrementSuccess();
            if (batchCounter != null) {
                batchCounter.incrementSuccess();
            }
        } else if (TaskStatus.FAILED.equals(taskStatus)) {
            failedCount.incrementAndGet();
            totalCounter.incrementFailed();
            if (batchCounter != null) {
                batchCounter.incrementFailed();
            }
        }
        if (taskStatus.isFinish()) {
            // release is called once per final report of a sub-task, never for the root.
            pushHandler.release();
        }
    }

    /**
     * Closes the batches that are done, and ends the instance once the stream ended and no batch
     * is open.
     */
    @Override
    protected synchronized void checkJobInstanceStatus() {
        // Iterates over a copy so that closed batches can be removed during the loop.
        for (Long batchNo : Lists.newArrayList(openBatches)) {
            if (isBatchDone(batchNo)) {
                openBatches.remove(batchNo);
                StreamJobProgressDetail detail = batchDetailMap.get(batchNo);
                detail.setEndTime(System.currentTimeMillis());
                // A batch is marked FAILED only for failed sub-tasks; a failed root is not in the
                // batch counter.
                detail.setStatus(detail.getTaskProgressCounter().getFailed() > 0
                    ? TaskStatus.FAILED.getValue() : TaskStatus.SUCCESS.getValue());
                LOGGER.info("jobInstanceId={} batch {} done, {} tasks", jobInstanceInfo.getJobInstanceId(), batchNo,
                    mappedCountMap.get(batchNo));
            }
        }
        // The instance ends once: the stream has stopped, no batch is open, and no final status
        // has been set yet. The result reads, for example, "3 batches, 0 failed tasks".
        if (!producing && openBatches.isEmpty() && !instanceStatus.isFinish()) {
            InstanceStatus newStatus = failedCount.get() > 0 ? InstanceStatus.FAILED : InstanceStatus.SUCCESS;
            updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), newStatus,
                batchDetailMap.size() + " batches, " + failedCount.get() + " failed tasks");
        }
    }

    private boolean isBatchDone(long batchNo) {
        Long rootTaskId = batchRootMap.get(batchNo);
        TaskStatus rootStatus = taskStatusMap.get(IdUtil.getUniqueId(jobInstanceInfo.getJobId(),
            jobInstanceInfo.getJobInstanceId(), rootTaskId));
        // rootStatus is null once the root is no longer in taskStatusMap. With 10 mapped and 9
        // dispatched the batch stays open.
        if (rootStatus == null || !rootStatus.isFinish()
            || dispatchedCountMap.get(batchNo).get() < mappedCountMap.get(batchNo).get()) {
            return false;
        }
        try {
            // The persistence is checked per batch by passing the batch number as serial number.
            // An error leaves the batch open until a later check.
            return InstanceStatus.SUCCESS.equals(
                taskPersistence.checkInstanceStatus(jobInstanceInfo.getJobInstanceId(), batchNo));
        } catch (Exception e) {
            LOGGER.error("jobInstanceId={}, check batch {} failed", jobInstanceInfo.getJobInstanceId(), batchNo, e);
            return false;
        }
    }

    @Override
    public void killInstance(String reason) {
        // Marks the stream as ended before the kill, and startBatch refuses to open a batch once
        // killed is set.
        producing = false;
        super.killInstance(reason);
    }

    @Override
    public String getJobInstanceProgress() {
        StreamJobProgress progress = new StreamJobProgress(instanceStatus.getValue(), totalCounter,
            PUSH_QUEUE_CAPACITY, pushQueue != null ? pushQueue.size() : 0, batchDetailMap);
        return JsonUtil.toJson(progress);
    }

    @Override
    public void clear() {
        // pushHandler is null if the master is cleared before submitInstance.
        if (pushHandler != null) {
            pushHandler.stop();
        }
        // A batch start already queued still runs after shutdown, but startBatch then returns
        // because the instance status is final before clear is called.
        batchStarter.shutdown();
        super.clear();
    }
}
