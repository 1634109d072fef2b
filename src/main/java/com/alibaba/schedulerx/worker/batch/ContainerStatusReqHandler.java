/*
 * Turns per-task status reports from containers into batched
 * ContainerBatchReportTaskStatuesRequest messages. The base retrieve loop passes each batch to
 * process, which queues a runnable on the batch pool. The runnable groups the reports, builds one
 * message per group and tells it to the at-least-delivery routing actor, then frees the batch slot
 * in finally. Which grouping applies is read from the worker config on each run, so one handler
 * can switch paths between batches.
 */
package com.alibaba.schedulerx.worker.batch;

import com.alibaba.schedulerx.common.domain.Metrics;
import com.alibaba.schedulerx.common.domain.Pair;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.monitor.MetricsCollector;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.container.ThreadContainerPool;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.WorkerConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Buffers container task status reports for one instance and forwards them in batches to the task
 * master through the at-least-delivery routing actor.
 */
public class ContainerStatusReqHandler<T> extends BaseReqHandler<T> {
    private static final Logger LOGGER = LogFactory.getLogger(ContainerStatusReqHandler.class);

    /**
     * Each batch is handled on batchProcessSvc. The unchecked cast assumes T is
     * ContainerReportTaskStatusRequest.
     */
    @Override
    public void process(long jobInstanceId, List<T> reqs, String workerAddr) {
        // Returns once the runnable is queued, so the retrieve loop can take the next batch while
        // this one is sent. If submit throws, for example after the pool is shut down, the base
        // loop undoes the count.
        batchProcessSvc.submit(new BatchStatuesReportRunnable(jobInstanceId,
            (List<Worker.ContainerReportTaskStatusRequest>)reqs));
    }

    private class BatchStatuesReportRunnable implements Runnable {
        private long jobInstanceId;
        private List<Worker.ContainerReportTaskStatusRequest> statues;

        BatchStatuesReportRunnable(long jobInstanceId,
                                   List<Worker.ContainerReportTaskStatusRequest> reqs) {
            this.jobInstanceId = jobInstanceId;
            statues = reqs;
        }

        @Override
        public void run() {
            try {
                // The shared-pool path groups by (jobInstanceId, serialNum) and takes each group's
                // ids and master path from its own reports. The other path groups by serialNum
                // only and uses this handler's master path.
                boolean enableShareContainerPool = WorkerConfigUtil.isEnableShareContainerPool();
                // Checked for every batch, not at construction, so a change in this setting takes
                // effect without a new handler.
                if (enableShareContainerPool) {
                    // Inside each group the reports keep their batch order. The order of the
                    // groups follows the HashMap and is not fixed.
                    Map<Pair<Long, Long>, List<Worker.ContainerReportTaskStatusRequest>> taskStatusRequestMap = Maps.newHashMap();
                    for(Worker.ContainerReportTaskStatusRequest req : statues){
                        // This local hides the field jobInstanceId. The field is still reached
                        // through this.jobInstanceId in the error log below.
                        long jobInstanceId = req.getJobInstanceId();
                        long serialNum = req.getSerialNum();
                        Pair<Long, Long> key = new Pair<>(jobInstanceId, serialNum);
                        if(taskStatusRequestMap.containsKey(key)){
                            taskStatusRequestMap.get(key).add(req);
                        }else{
                            // A group starts with the report that first brings its key.
                            List<Worker.ContainerReportTaskStatusRequest> reqsByInstance = Lists.newArrayList(req);
                            taskStatusRequestMap.put(key, reqsByInstance);
                        }
                    }

                    for(Map.Entry<Pair<Long, Long>, List<Worker.ContainerReportTaskStatusRequest>> entry:taskStatusRequestMap.entrySet()){
                        Pair<Long, Long> entryKey = entry.getKey();
                        // Set from each report in turn, and the null check below guards the send.
                        String instanceMasterActorPath = null;
                        List<Worker.TaskStatusInfo> taskStatuses = Lists.newArrayList();
                        int finishCount = 0;
                        for(Worker.ContainerReportTaskStatusRequest req:entry.getValue()){
                            // The master path of the group's last report is the one sent.
                            instanceMasterActorPath = req.getInstanceMasterActorPath();
                            // taskId and status are set for every report. The four optional fields
                            // are copied only when the report has them, so absent ones stay unset
                            // in the status info.
                            Worker.TaskStatusInfo.Builder builder = Worker.TaskStatusInfo.newBuilder()
                                .setTaskId(req.getTaskId())
                                .setStatus(req.getStatus());
                            if (req.hasTaskName()) {
                                builder.setTaskName(req.getTaskName());
                            }
                            if (req.hasResult()) {
                                builder.setResult(req.getResult());
                            }
                            if (req.hasProgress()) {
                                builder.setProgress(req.getProgress());
                            }
                            if (req.hasTraceId()) {
                                builder.setTraceId(req.getTraceId());
                            }
                            // Only finished statuses count toward finishCount, which feeds the
                            // free-slot estimate below.
                            if (TaskStatus.parseValue(req.getStatus()).isFinish()) {
                                finishCount++;
                            }
                            taskStatuses.add(builder.build());
                        }
                        if (instanceMasterActorPath != null) {
                            // jobId, workerAddr, workerId and the logged status come from the
                            // group's first report, while the master path comes from its last.
                            Worker.ContainerReportTaskStatusRequest taskStatusRequest = entry.getValue().get(0);
                            Metrics metrics = null;

                            // Read once per group, so each group's estimate uses the pool's state
                            // at that moment.
                            ThreadPoolExecutor sharedThreadPool = ThreadContainerPool.getInstance().getSharedThreadPool();
                            // Metrics are attached only when at least one task finished and the
                            // shared pool exists; otherwise metricsJson is sent empty.
                            if (finishCount > 0 && null != sharedThreadPool) {
                                metrics = MetricsCollector.getMetrics();
                                if (metrics != null) {
                                    // Estimate = core - active + (floor(sqrt(core)) - queued) +
                                    // finishCount. Example: core 16, active 10, queued 1,
                                    // finishCount 3 gives 6 + 3 + 3 = 12. The result can be
                                    // negative when the queue is long.
                                    Integer availableSize = sharedThreadPool.getCorePoolSize() - sharedThreadPool.getActiveCount() + ((int)Math.sqrt(sharedThreadPool.getCorePoolSize()) - sharedThreadPool.getQueue().size()) + finishCount;
                                    metrics.setSharePoolAvailableSize(availableSize);
                                }
                            }
                            // jobInstanceId and serialNum are taken from the group key, so each
                            // message covers exactly one (instance, serial) pair.
                            Worker.ContainerBatchReportTaskStatuesRequest request =
                                Worker.ContainerBatchReportTaskStatuesRequest.newBuilder()
                                    .setJobId(taskStatusRequest.getJobId())
                                    .setJobInstanceId(entryKey.getFirst())
                                    .addAllTaskStatues(taskStatuses)
                                    .setTaskMasterAkkaPath(instanceMasterActorPath)
                                    .setWorkerAddr(taskStatusRequest.getWorkerAddr())
                                    .setWorkerId(taskStatusRequest.getWorkerId())
                                    .setSerialNum(entryKey.getSecond())
                                    .setMetricsJson(metrics!=null?JsonUtil.toJson(metrics):"")
                                    .build();
                            // A null sender means no reply is routed back to this handler.
                            SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(request, null);
                            // The logged status is that of the first report only, not a summary of
                            // the group.
                            LOGGER.info("jobInstanceId={}, serialNum={}, batch report status={} to task master, size:{}",
                                entryKey.getFirst(), entryKey.getSecond(), taskStatusRequest.getStatus(), taskStatuses.size());
                        } else {
                            // This logs the handler's own id, not the group's, and the group's
                            // reports are not sent.
                            LOGGER.error("instanceMasterActorPath is null, jobInstanceId={}", this.jobInstanceId);
                        }
                    }
                }else{
                    // Throws on an empty batch; the catch below logs it and nothing is sent.
                    Worker.ContainerReportTaskStatusRequest taskStatusRequest = this.statues.get(0);
                    // Maps serialNum to its statuses. jobInstanceId is not part of the key, and
                    // each message carries the first report's instance id.
                    Map<Long, List<Worker.TaskStatusInfo>> serialTaskStatusMap = Maps.newHashMap();
                    for(Worker.ContainerReportTaskStatusRequest req:this.statues){
                        // Same status building as the shared path, but nothing is counted, because
                        // this path attaches no metrics.
                        Worker.TaskStatusInfo.Builder builder = Worker.TaskStatusInfo.newBuilder()
                            .setTaskId(req.getTaskId())
                            .setStatus(req.getStatus());
                        if (req.hasTaskName()) {
                            builder.setTaskName(req.getTaskName());
                        }
                        if (req.hasResult()) {
                            builder.setResult(req.getResult());
                        }
                        if (req.hasProgress()) {
                            builder.setProgress(req.getProgress());
                        }
                        if (req.hasTraceId()) {
                            builder.setTraceId(req.getTraceId());
                        }

                        // Grouping by serial number keeps each outgoing report to a single
                        // serialNum.
                        List<Worker.TaskStatusInfo> taskStatuses = serialTaskStatusMap.get(req.getSerialNum());
                        // The first report of a serial number creates its list, and later reports
                        // with that number append to it.
                        if(taskStatuses == null){
                            taskStatuses = Lists.newArrayList();
                            serialTaskStatusMap.put(req.getSerialNum(),taskStatuses);
                        }
                        taskStatuses.add(builder.build());
                    }

                    // One message per serial number. With two serials in a batch of 3000 reports,
                    // two messages are sent.
                    for(Map.Entry<Long,List<Worker.TaskStatusInfo>> entry : serialTaskStatusMap.entrySet()){
                        // For every group, jobId, jobInstanceId, workerAddr and workerId come from
                        // the first report, and the master path comes from this handler.
                        Worker.ContainerBatchReportTaskStatuesRequest request =
                            Worker.ContainerBatchReportTaskStatuesRequest.newBuilder()
                                .setJobId(taskStatusRequest.getJobId())
                                .setJobInstanceId(taskStatusRequest.getJobInstanceId())
                                .addAllTaskStatues(entry.getValue())
                                .setTaskMasterAkkaPath(taskMasterAkkaPath)
                                .setWorkerAddr(taskStatusRequest.getWorkerAddr())
                                .setWorkerId(taskStatusRequest.getWorkerId())
                                .setSerialNum(entry.getKey())
                                .build();
                        // No metricsJson is set on this path, unlike the shared path.
                        SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(request, null);
                        // Logs the handler's own jobInstanceId field with the status of the first
                        // report.
                        LOGGER.info("jobInstanceId={}, serialNum={}, batch report status={} to task master, size:{}",
                            this.jobInstanceId, entry.getKey(), taskStatusRequest.getStatus(), entry.getValue().size());
                    }
                }

            } catch (Throwable t) {
                // Any failure, including an empty batch, is only logged. The batch is not put back
                // in the queue, and any messages already told stay sent.
                LOGGER.error(t);
            } finally {
                // Kept in finally so the active-runnable count drops even when building or sending
                // a report fails.
                activeRunnableNum.decrementAndGet();
            }
        }
    }

    /**
     * Master path used by the non-shared branch; set once at construction.
     */
    private String taskMasterAkkaPath;

    public String getTaskMasterAkkaPath() {
        return taskMasterAkkaPath;
    }

    /**
     * Only the thread-name prefixes are fixed here. The base class appends the jobInstanceId to
     * each, so the process and retrieve threads of different instances can be told apart.
     */
    public ContainerStatusReqHandler(long jobInstanceId, int coreBatchThreadNum, int maxBatchThreadNum,
                                     int batchSize, ReqQueue<T> queue, String taskMasterAkkaPath) {
        super(
            jobInstanceId,
            coreBatchThreadNum,
            maxBatchThreadNum,
            batchSize,
            queue,
            "Schedulerx-Container-Batch-Statuses-Process-Thread-",
            "Schedulerx-Container-Batch-Statues-Retrieve-Thread-"
        );
        // Assigned after super returns. This is in time because only start, called later, launches
        // threads that can reach process and the runnable that reads this field.
        this.taskMasterAkkaPath = taskMasterAkkaPath;
    }
}
