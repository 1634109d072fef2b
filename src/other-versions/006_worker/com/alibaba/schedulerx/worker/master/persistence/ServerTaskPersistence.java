/*
 * Implements the task store by sending protobuf requests to the server, using routers that
 * ServerDiscovery returns for the constructor's group. Most calls block on FutureUtils.awaitResult
 * with a per-call wait limit and then check the response's success flag. Status reports from
 * updateTaskStatues are instead handed to a routing actor without waiting. Failures are handled
 * per call: some rethrow as is, some are wrapped in an IOException with a generic message, and
 * some fall back to -1, an empty list or UNKNOWN.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.Worker.BatchTaskStatues;
import com.alibaba.schedulerx.protocol.Worker.TaskMessage;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchCreateTasksRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchCreateTasksResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchReportTaskStatuesRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchReportTaskStatuesResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchUpdateTaskStatusRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerBatchUpdateTaskStatusResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerClearTasksRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerClearTasksResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerCreateTaskRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerPullTasksRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerPullTasksResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerQueryJobInstanceStatusRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerQueryJobInstanceStatusResponse;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.discovery.ServerDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.domain.TaskInfo;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.Logger;

public class ServerTaskPersistence implements TaskPersistence {

    private static final Logger LOGGER = LogFactory.getLogger(ServerTaskPersistence.class);

    /**
     * Looked up once from the group id; the blocking requests below go through its task-status or
     * map-master router.
     */
    private ServerDiscovery serverDiscovery;
    /**
     * Stamped only on the status-report requests; the other requests here do not carry it.
     */
    private final String groupId;

    /**
     * Each object is bound to one group for its lifetime, since discovery is fetched only here.
     */
    public ServerTaskPersistence(String groupId) {
        this.groupId = groupId;
        this.serverDiscovery = ServerDiscoveryFactory.getDiscovery(groupId);
    }

    @Override
    public int updateTaskStatus(long jobInstanceId, List<Long> taskIds, TaskStatus status, String workerId, String workerAddr) throws Exception {
        int res = -1;
        // An empty or null id list sends nothing and returns -1.
        if (CollectionUtils.isEmpty(taskIds)) { return res; }

        WorkerBatchReportTaskStatuesRequest.Builder builder = WorkerBatchReportTaskStatuesRequest.newBuilder();
        // One BatchTaskStatues entry covers every id, since they all share a single status, worker
        // id and address.
        BatchTaskStatues batchTaskStatues = BatchTaskStatues.newBuilder()
                .setStatus(status.getValue())
                .setWorkerId(workerId)
                .setWorkerAddr(workerAddr)
                .addAllTaskIds(taskIds)
                .build();
        builder.setJobInstanceId(jobInstanceId);
        builder.setGroupId(groupId);
        builder.addTaskStatues(batchTaskStatues);

        try {
            // Uses the task-status router, unlike the other blocking calls, which use the
            // map-master router, and waits with a limit of 15.
            WorkerBatchReportTaskStatuesResponse response = (WorkerBatchReportTaskStatuesResponse) FutureUtils.awaitResult(serverDiscovery.getTaskStatusRouter(), builder.build(), 15);
            if (!response.getSuccess()) {
                LOGGER.error("batch update task status of jobInstance={} error, {}", jobInstanceId, response.getMessage());
                // This IOException keeps the server's message and is rethrown unchanged by the
                // catch below, as is any send or wait error.
                throw new IOException(response.getMessage());
            }
            res = response.getAffectCnt();
        } catch (Throwable e) {
            String errMsg = "batch update task status of jobInstanceId=" + jobInstanceId + " timeout.";
            LOGGER.error(errMsg, e);
            throw e;
        }
        return res;
    }

    @Override
    public void updateTaskStatues(List<Worker.ContainerReportTaskStatusRequest> taskStatusInfos) throws Exception {
        if (CollectionUtils.isEmpty(taskStatusInfos)) { return; }

        // Only the first report supplies the job instance id, so the list must hold reports of a
        // single instance.
        Worker.ContainerReportTaskStatusRequest info = taskStatusInfos.get(0);
        // Groups task ids first by status and then by a workerId@workerAddr key, so that one
        // BatchTaskStatues is built per status and worker pair.
        Map<Integer, Map<String, List<Long>>> status2WorkIdAddr2TaskIds = PersistenceUtil.getTaskStatusMap(taskStatusInfos);

        WorkerBatchReportTaskStatuesRequest.Builder builder = WorkerBatchReportTaskStatuesRequest.newBuilder();

        // For example, tasks 1 and 2 reported with one status from w1@hostA and task 3 with
        // another status from w2@hostB yield two BatchTaskStatues entries in one request.
        for (Map.Entry<Integer, Map<String, List<Long>>> entry : status2WorkIdAddr2TaskIds.entrySet()) {
            int status = entry.getKey();
            Map<String, List<Long>> workerAddr2TaskIds = entry.getValue();
            for (Map.Entry<String, List<Long>> entry1 : workerAddr2TaskIds.entrySet()) {
                // Index 0 is the worker id and index 1 the address, so w1@hostA gives w1 and
                // hostA; a key with no @ has no index 1 and makes this line throw.
                String[] workerIdAddr = entry1.getKey().split("@");
                List<Long> taskIds = entry1.getValue();
                BatchTaskStatues batchTaskStatues = BatchTaskStatues.newBuilder()
                        .setStatus(status)
                        .setWorkerId(workerIdAddr[0])
                        .setWorkerAddr(workerIdAddr[1])
                        .addAllTaskIds(taskIds)
                        .build();
                builder.addTaskStatues(batchTaskStatues);
                builder.setGroupId(groupId);
            }
        }
        builder.setJobInstanceId(info.getJobInstanceId());

        // 异步发送，不等待结果
        SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(builder.build(), null);
    }

    @Override
    public void clearTasks(long jobInstanceId) throws Exception {
        // The request names only the job instance, with no group or worker.
        WorkerClearTasksRequest request = WorkerClearTasksRequest.newBuilder().setJobInstanceId(jobInstanceId).build();

        try {
            // Map-master router with a wait limit of 5.
            WorkerClearTasksResponse response = (WorkerClearTasksResponse) FutureUtils.awaitResult(serverDiscovery.getMapMasterRouter(), request, 5);
            if (!response.getSuccess()) {
                LOGGER.error("clear tasks of jobInstance[{}] error, {}", jobInstanceId, response.getMessage());
                // The catch below replaces this with a new IOException carrying the generic
                // timeout text, so callers see only that text and the server's message survives
                // only in the log.
                throw new IOException(response.getMessage());
            }
            LOGGER.info("clear tasks of jobInstance[{}] sucessfully", jobInstanceId);
        } catch (Throwable e) {
            String errMsg = "clear tasks of jobInstanceId=" + jobInstanceId + " timeout.";
            LOGGER.error(errMsg, e);
            throw new IOException(errMsg);
        }
    }

    @Override
    public void createTask(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws Exception {}

    @Override
    public void createTasks(List<Worker.MasterStartContainerRequest> containers, String workerId, String workerAddr) throws Exception {
        // Null or empty input sends nothing; otherwise the job instance id comes from the first
        // container, so all containers must belong to one instance.
        if (CollectionUtils.isEmpty(containers)) { return; }
        long jobInstanceId = containers.get(0).getJobInstanceId();

        WorkerBatchCreateTasksRequest.Builder builder = WorkerBatchCreateTasksRequest.newBuilder();
        for (Worker.MasterStartContainerRequest taskInfo : containers) {
            // Each container becomes one WorkerCreateTaskRequest, with its task payload sent as
            // the task body.
            WorkerCreateTaskRequest taskRequest = WorkerCreateTaskRequest.newBuilder()
                    .setJobId(taskInfo.getJobId())
                    .setJobInstanceId(taskInfo.getJobInstanceId())
                    .setTaskId(taskInfo.getTaskId())
                    .setTaskName(taskInfo.getTaskName())
                    .setTaskBody(taskInfo.getTask())
                    .build();
            builder.addTask(taskRequest);
        }
        builder.setJobInstanceId(jobInstanceId);
        // Worker id and address are set once for the whole batch, not per task.
        builder.setWorkerId(workerId);
        builder.setWorkerAddr(workerAddr);

        try {
            // Uses the longest wait limit here, 45; a failed response or any error ends in an
            // IOException with the generic message, as in clearTasks.
            WorkerBatchCreateTasksResponse response = (WorkerBatchCreateTasksResponse) FutureUtils.awaitResult(serverDiscovery.getMapMasterRouter(), builder.build(), 45);
            if (!response.getSuccess()) {
                LOGGER.error("batch create tasks error, jobInstanceId={}, reason={}.", jobInstanceId, response.getMessage());
                throw new IOException(response.getMessage());
            }
            LOGGER.info("batch create tasks to Server successfully, jobInstanceId={}, size={}", jobInstanceId, containers.size());
        } catch (Throwable e) {
            String errMsg = "batch create tasks timeout, jobInstanceId=" + jobInstanceId;
            LOGGER.error(errMsg, e);
            throw new IOException(errMsg);
        }
    }

    @Override
    public List<TaskInfo> pull(long jobInstanceId, int pageSize) throws Exception {
        List<TaskInfo> taskInfos = Lists.newArrayList();

        WorkerPullTasksRequest request = WorkerPullTasksRequest.newBuilder()
                .setJobInstanceId(jobInstanceId)
                .setPageSize(pageSize)
                .build();
        try {
            WorkerPullTasksResponse response = (WorkerPullTasksResponse)
                    FutureUtils.awaitResult(serverDiscovery.getMapMasterRouter(), request, 30);
            // A response with success false is only logged, so the caller gets an empty list just
            // as it would for an empty page; only a send or wait failure, with its limit of 30,
            // throws.
            if (response.getSuccess()) {
                List<TaskMessage> taskMessages = response.getTaskMessageList();
                for(TaskMessage taskMessage : taskMessages) {
                    taskInfos.add(convert2TaskInfo(taskMessage));
                }
            } else {
                LOGGER.error("pull tasks of jobInstance[{}] failed, {}", jobInstanceId, response.getMessage());
            }
        } catch (Throwable e) {
            String errMsg = "pull task[jobInstanceId=" + jobInstanceId + ", pageSize=" + pageSize + "] timeout.";
            LOGGER.error(errMsg, e);
            throw e;
        }
        return taskInfos;
    }

    @Override
    public InstanceStatus checkInstanceStatus(long jobInstanceId) throws Exception {
        // Stays UNKNOWN when the server answers with success false; a send or wait error, with a
        // limit of 30, throws an IOException instead.
        InstanceStatus status = InstanceStatus.UNKNOWN;

        WorkerQueryJobInstanceStatusRequest request = WorkerQueryJobInstanceStatusRequest.newBuilder()
                .setJobInstanceId(jobInstanceId)
                .build();

        try {
            WorkerQueryJobInstanceStatusResponse response = (WorkerQueryJobInstanceStatusResponse)
                    FutureUtils.awaitResult(serverDiscovery.getMapMasterRouter(), request, 30);
            if (response.getSuccess()) {
                status = InstanceStatus.parseValue(response.getStatus());
            } else {
                LOGGER.error("query job instance status failed, " + response.getMessage());
            }
        } catch (Throwable e) {
            String errMsg = "checkInstanceStatus of jobInstanceId=" + jobInstanceId + " timeout.";
            // The active server address is logged to show which server failed to answer.
            LOGGER.error(errMsg + " server={}", serverDiscovery.getActiveServerAddr(), e);
            throw new IOException(errMsg);
        }
        return status;
    }

    /**
     * Copies only the task id, name and body, turning the body ByteString into a byte array.
     */
    private TaskInfo convert2TaskInfo(TaskMessage taskMessage) {
        return TaskInfo.newBuilder()
                .setTaskId(taskMessage.getTaskId())
                .setTaskName(taskMessage.getTaskName())
                .setTaskBody(taskMessage.getTaskBody().toByteArray())
                .build();
    }

    @Override
    public int batchUpdateTaskStatus(long jobInstanceId, TaskStatus status, String workerId, String workerAddr) {
        // Unlike updateTaskStatus this never throws: failed responses and errors within the wait
        // limit of 5 are logged, and -1 is returned.
        int res = -1;

        WorkerBatchUpdateTaskStatusRequest.Builder builder = WorkerBatchUpdateTaskStatusRequest.newBuilder();
        builder.setJobInstanceId(jobInstanceId);
        builder.setStatus(status.getValue());
        // Worker fields go out only when an address is given; a null address sends just the
        // instance id and status, and workerId is then dropped even if it is set.
        if (workerAddr != null) {
            builder.setWorkerAddr(workerAddr);
            builder.setWorkerId(workerId);
        }
        WorkerBatchUpdateTaskStatusRequest request = builder.build();

        try {
            WorkerBatchUpdateTaskStatusResponse response = (WorkerBatchUpdateTaskStatusResponse)
                    FutureUtils.awaitResult(serverDiscovery.getMapMasterRouter(), request, 5);
            if (response.getSuccess()) {
                res = response.getAffectCnt();
                LOGGER.debug("batch update status=>{} to Server sucessfully, jobInstanceId={}, workerAddr={}", status, jobInstanceId, workerAddr);
            } else {
                LOGGER.error("batch update status failed, " + response.getMessage());
            }
        } catch (Throwable e) {
            LOGGER.error("batchUpdateTaskStatus of jobInstanceId={} timeout", jobInstanceId, e);
        }

        return res;
    }

    @Override
    public void initTable() throws Exception {}
}
