/*
 * Stores and reads map-task state for one group through the scheduling server rather than a local
 * table. Most methods build a protobuf request and add the group's app key when it is non-blank.
 * They send it through a router from the group's ServerDiscovery and block on
 * FutureUtils.awaitResult with a per-call timeout in seconds. updateTaskStatues instead hands its
 * batch to SchedulerxWorker.AtLeastDeliveryRoutingActor and does not wait for a reply. initTable
 * and createTask do nothing, and the batchNo overload of checkInstanceStatus returns null.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.discovery.GroupManager;
import com.alibaba.schedulerx.worker.discovery.ServerDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.domain.TaskInfo;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.BizSubTask;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class ServerTaskPersistence implements TaskPersistence {

    private static final Logger LOGGER = LogFactory.getLogger(ServerTaskPersistence.class);
    /**
     * Resolved once in the constructor for this group; every router used below (task status and
     * map master) comes from it.
     */
    private ServerDiscovery serverDiscovery;
    /**
     * Fixed per instance; used for the app key lookup that each call repeats, and copied into the
     * status report requests.
     */
    private final String groupId;

    public ServerTaskPersistence(String groupId) {
        this.groupId = groupId;
        this.serverDiscovery = ServerDiscoveryFactory.getDiscovery(groupId);
    }

    @Override
    public void initTable() throws Exception {
    }

    /**
     * Reports one status for a list of tasks run by one worker over the task status router,
     * waiting up to 15 seconds, and returns the server's affected count. A null or empty list
     * returns -1 without contacting the server.
     */
    @Override
    public int updateTaskStatus(long jobInstanceId, List<Long> taskIds, TaskStatus status,
                                String workerId, String workerAddr) throws Exception {
        int res = -1;
        if (CollectionUtils.isEmpty(taskIds)) {
            return res;
        }

        Worker.WorkerBatchReportTaskStatuesRequest.Builder builder = Worker.WorkerBatchReportTaskStatuesRequest
                .newBuilder();
        Worker.BatchTaskStatues batchTaskStatues = Worker.BatchTaskStatues.newBuilder()
                .setStatus(status.getValue())
                .setWorkerId(workerId)
                .setWorkerAddr(workerAddr)
                .addAllTaskIds(taskIds)
                .build();
        builder.setJobInstanceId(jobInstanceId);
        builder.setGroupId(groupId);
        builder.addTaskStatues(batchTaskStatues);
        // The app key is looked up on every call; a missing or blank key leaves the field unset
        // instead of sending an empty value.
        String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
        if (StringUtils.isNotBlank(appKey)) {
            builder.setAppKey(appKey);
        }

        try {
            Worker.WorkerBatchReportTaskStatuesResponse response =
                (Worker.WorkerBatchReportTaskStatuesResponse) FutureUtils.awaitResult(
                    serverDiscovery.getTaskStatusRouter(), builder.build(), 15);
            if (!response.getSuccess()) {
                LOGGER.error("batch update task status of jobInstance={} error, {}",
                    jobInstanceId, response.getMessage());
                throw new IOException(response.getMessage());
            }
            res = response.getAffectCnt();
        } catch (Throwable e) {
            String errMsg = "batch update task status of jobInstanceId="
                + jobInstanceId + " timeout.";
            LOGGER.error(errMsg, e);
            throw e;
        }
        return res;
    }

    @Override
    public void createTask(long jobId, long jobInstanceId, long taskId,
                           String taskName, ByteString taskBody) throws Exception {
    }

    /**
     * Turns many per-task reports into one batch request, grouped first by status and then by
     * worker. For example, two reports with status 3 from key w1@a1 and one with status 4 from
     * w2@a2 give two BatchTaskStatues entries. A null or empty list sends nothing.
     */
    @Override
    public void updateTaskStatues(List<Worker.ContainerReportTaskStatusRequest> taskStatusInfos)
        throws Exception {
        if (CollectionUtils.isEmpty(taskStatusInfos)) {
            return;
        }
        // The job instance id for the whole batch is read from the first report, so all reports
        // are expected to share one instance.
        Worker.ContainerReportTaskStatusRequest info = taskStatusInfos.get(0);
        Map<Integer, Map<String, List<Worker.TaskStatusInfo>>> status2WorkIdAddr2TaskIds = PersistenceUtil.getTaskStatusMap(
            taskStatusInfos);
        Worker.WorkerBatchReportTaskStatuesRequest.Builder builder = Worker.WorkerBatchReportTaskStatuesRequest
            .newBuilder();
        for (Map.Entry<Integer, Map<String, List<Worker.TaskStatusInfo>>> entry :
            status2WorkIdAddr2TaskIds.entrySet()) {
            int status = entry.getKey();
            Map<String, List<Worker.TaskStatusInfo>> workerAddr2TaskIds = entry.getValue();
            for (Map.Entry<String, List<Worker.TaskStatusInfo>> workerEntry : workerAddr2TaskIds
                .entrySet()) {
                // Keys are expected in the form workerId@workerAddr; a key without '@' makes
                // workerIdAddr[1] throw.
                String[] workerIdAddr = workerEntry.getKey().split("@");
                List<Worker.TaskStatusInfo> statusInfos = workerEntry.getValue();
                // Lists.transform gives a lazy view over statusInfos; it is read when
                // addAllTaskIds copies the ids into the message.
                List<Long> taskIds = Lists.transform(statusInfos, new Function<Worker.TaskStatusInfo, Long>() {
                    @Override
                    public Long apply(Worker.TaskStatusInfo task) {
                        return task.getTaskId();
                    }
                });
                Worker.BatchTaskStatues batchTaskStatues = Worker.BatchTaskStatues.newBuilder()
                    .setStatus(status)
                    .setWorkerId(workerIdAddr[0])
                    .setWorkerAddr(workerIdAddr[1])
                    .addAllTaskIds(taskIds)
                    .addAllTaskStatues(statusInfos)
                    .build();
                builder.addTaskStatues(batchTaskStatues);
                // Group id and app key are set on every pass but always with the same values,
                // since both depend only on groupId.
                builder.setGroupId(groupId);
                String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
                if (StringUtils.isNotBlank(appKey)) {
                    builder.setAppKey(appKey);
                }
            }
        }
        builder.setJobInstanceId(info.getJobInstanceId());
        // Sent with no sender and no awaited reply, so the method returns before the server has
        // handled the batch and reports no server-side failure to the caller.
        SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(builder.build(), null);
    }

    /**
     * Asks the server to delete all tasks of the instance, waiting up to 5 seconds. Any failure,
     * including an unsuccessful response, reaches the caller as an IOException whose message says
     * timeout; the underlying cause appears only in the log.
     */
    @Override
    public void clearTasks(long jobInstanceId) throws Exception {
        Worker.WorkerClearTasksRequest request = Worker.WorkerClearTasksRequest
            .newBuilder()
            .setJobInstanceId(jobInstanceId)
            .build();
        String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
        if (StringUtils.isNotBlank(appKey)) {
            // The request is already built, so adding the app key means rebuilding it through
            // toBuilder.
            request = request.toBuilder().setAppKey(appKey).build();
        }
        try {
            Worker.WorkerClearTasksResponse response =
                (Worker.WorkerClearTasksResponse) FutureUtils.awaitResult(
                    serverDiscovery.getMapMasterRouter(), request, 5);
            if (!response.getSuccess()) {
                LOGGER.error("clear tasks of jobInstance[{}] error, {}", jobInstanceId,
                    response.getMessage());
                throw new IOException(response.getMessage());
            } else {
                LOGGER.info("clear tasks of jobInstance[{}] sucessfully", jobInstanceId);
            }
        } catch (Throwable e) {
            String errMsg = "clear tasks of jobInstanceId=" + jobInstanceId + " timeout.";
            LOGGER.error(errMsg, e);
            throw new IOException(errMsg);
        }
    }

    /**
     * Sends all containers as one batch of task creations on behalf of one worker. A null or empty
     * list returns without a request. The job instance id comes from the first container.
     */
    @Override
    public void createTasks(List<Worker.MasterStartContainerRequest> containers, String workerId,
                            String workerAddr) throws Exception {
        if (CollectionUtils.isEmpty(containers)) {
            return;
        }

        long jobInstanceId = containers.get(0).getJobInstanceId();
        Worker.WorkerBatchCreateTasksRequest.Builder builder = Worker.WorkerBatchCreateTasksRequest
            .newBuilder();
        // Checked once for the batch; it decides below whether label maps are attached.
        boolean isAdvancedVersion = GroupManager.INSTANCE.isAdvancedVersion(groupId);
        for (Worker.MasterStartContainerRequest taskInfo : containers) {
            Worker.WorkerCreateTaskRequest.Builder taskRequestBuilder = Worker.WorkerCreateTaskRequest
                .newBuilder()
                .setJobId(taskInfo.getJobId())
                .setJobInstanceId(taskInfo.getJobInstanceId())
                .setTaskId(taskInfo.getTaskId())
                .setTaskName(taskInfo.getTaskName())
                .setTaskBody(taskInfo.getTask());
            // Looked up per container though it depends only on groupId; when present it is set on
            // both the batch and each task request.
            String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
            if (StringUtils.isNotBlank(appKey)) {
                builder.setAppKey(appKey);
                taskRequestBuilder.setAppKey(appKey);
            }

            // Each task body is deserialized with Hessian only to test its type. Label maps are
            // sent as JSON only when the group is advanced and the body is a BizSubTask.
            Object taskBodyObj = HessianUtil.toObject(taskInfo.getTask().toByteArray());
            if (isAdvancedVersion &&  taskBodyObj instanceof BizSubTask) {
                BizSubTask bizSubTask = (BizSubTask) taskBodyObj;
                taskRequestBuilder.setLabelMap(JsonUtil.toJson(bizSubTask.labelMap()));
            }
            builder.addTask(taskRequestBuilder.build());
        }
        builder.setJobInstanceId(jobInstanceId);
        builder.setWorkerId(workerId);
        builder.setWorkerAddr(workerAddr);
        try {
            Worker.WorkerBatchCreateTasksResponse response =
                (Worker.WorkerBatchCreateTasksResponse) FutureUtils.awaitResult(
                    serverDiscovery.getMapMasterRouter(), builder.build(), 90);
            if (!response.getSuccess()) {
                LOGGER.error("batch create tasks error, jobInstanceId={}, reason={}.",
                    jobInstanceId, response.getMessage());
                throw new IOException(response.getMessage());
            } else {
                LOGGER.info("batch create tasks to Server successfully, jobInstanceId={}, size={}",
                    jobInstanceId, containers.size());
            }
        } catch (Throwable e) {
            String errMsg = "batch create tasks timeout, size=" + containers.size()
                + ", jobInstanceId=" + jobInstanceId;
            LOGGER.error(errMsg, e);
            // As in clearTasks, every failure is rethrown as an IOException with a timeout message
            // that includes the batch size.
            throw new IOException(errMsg);
        }
    }

    /**
     * Fetches up to pageSize tasks of the instance with a 30-second wait. An unsuccessful response
     * is only logged and yields an empty list, while exceptions are rethrown as they are.
     */
    @Override
    public List<TaskInfo> pull(long jobInstanceId, int pageSize) throws Exception {
        List<TaskInfo> taskInfos = Lists.newArrayList();
        Worker.WorkerPullTasksRequest request = Worker.WorkerPullTasksRequest
            .newBuilder()
            .setJobInstanceId(jobInstanceId)
            .setPageSize(pageSize)
            .build();
        String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
        if (StringUtils.isNotBlank(appKey)) {
            request = request.toBuilder().setAppKey(appKey).build();
        }
        try {
            Worker.WorkerPullTasksResponse response =
                (Worker.WorkerPullTasksResponse) FutureUtils.awaitResult(
                    serverDiscovery.getMapMasterRouter(), request, 30);
            if (response.getSuccess()) {
                List<Worker.TaskMessage> taskMessages = response.getTaskMessageList();
                for (Worker.TaskMessage taskMessage : taskMessages) {
                    taskInfos.add(convert2TaskInfo(taskMessage));
                }
            } else {
                LOGGER.error("pull tasks of jobInstance[{}] failed, {}", jobInstanceId,
                    response.getMessage());
            }
        } catch (Throwable e) {
            String errMsg = "pull task[jobInstanceId=" + jobInstanceId + ", pageSize="
                + pageSize + "] timeout.";
            LOGGER.error(errMsg, e);
            throw e;
        }
        return taskInfos;
    }

    /**
     * Queries the instance status, waiting up to 30 seconds. An unsuccessful response returns
     * UNKNOWN; any exception is logged with the active server address and rethrown as an
     * IOException.
     */
    @Override
    public InstanceStatus checkInstanceStatus(Long jobInstanceId) throws Exception {
        InstanceStatus status = InstanceStatus.UNKNOWN;
        Worker.WorkerQueryJobInstanceStatusRequest request = Worker.WorkerQueryJobInstanceStatusRequest
            .newBuilder()
            .setJobInstanceId(jobInstanceId)
            .build();
        String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
        if (StringUtils.isNotBlank(appKey)) {
            request = request.toBuilder().setAppKey(appKey).build();
        }
        try {
            Worker.WorkerQueryJobInstanceStatusResponse response =
                (Worker.WorkerQueryJobInstanceStatusResponse) FutureUtils.awaitResult(
                    serverDiscovery.getMapMasterRouter(), request, 30);
            if (response.getSuccess()) {
                status = InstanceStatus.parseValue(response.getStatus());
            } else {
                LOGGER.error("query job instance status failed, " + response.getMessage());
            }
        } catch (Throwable e) {
            String errMsg = "checkInstanceStatus of jobInstanceId=" + jobInstanceId + " timeout.";
            LOGGER.error(errMsg + " server={}", serverDiscovery.getActiveServerAddr(), e);
            throw new IOException(errMsg);
        }
        return status;
    }

    @Override
    public InstanceStatus checkInstanceStatus(Long jobInstanceId, Long batchNo) throws Exception {
        return null;
    }

    /**
     * Copies only the id, name and body bytes; other fields of the message are not carried into
     * TaskInfo.
     */
    private TaskInfo convert2TaskInfo(Worker.TaskMessage taskMessage) {
        return TaskInfo.newBuilder()
            .setTaskId(taskMessage.getTaskId())
            .setTaskName(taskMessage.getTaskName())
            .setTaskBody(taskMessage.getTaskBody().toByteArray())
            .build();
    }

    /**
     * Sets one status on the tasks of an instance, limited to a worker when workerAddr is given.
     * It never throws: failures and timeouts are logged and return -1, otherwise the server's
     * affected count is returned.
     */
    @Override
    public int batchUpdateTaskStatus(long jobInstanceId, TaskStatus status,
                                     String workerId, String workerAddr) {
        int res = -1;

        Worker.WorkerBatchUpdateTaskStatusRequest.Builder builder = Worker.WorkerBatchUpdateTaskStatusRequest.newBuilder();
        builder.setJobInstanceId(jobInstanceId);
        builder.setStatus(status.getValue());
        // Worker id is set only together with the address; when workerAddr is null neither field
        // is sent, and the request carries just the instance, status and app key.
        if (workerAddr != null) {
            builder.setWorkerAddr(workerAddr);
            builder.setWorkerId(workerId);
        }
        String appKey = GroupManager.INSTANCE.getAppKeyByGroupId(groupId);
        if (StringUtils.isNotBlank(appKey)) {
            builder.setAppKey(appKey);
        }
        Worker.WorkerBatchUpdateTaskStatusRequest request = builder.build();
        try {
            Worker.WorkerBatchUpdateTaskStatusResponse response =
                    (Worker.WorkerBatchUpdateTaskStatusResponse) FutureUtils.awaitResult(
                            serverDiscovery.getMapMasterRouter(), request, 5);
            if (response.getSuccess()) {
                res = response.getAffectCnt();
                LOGGER.debug("batch update status=>{} to Server sucessfully, jobInstanceId={}, workerAddr={}",
                        status, jobInstanceId, workerAddr);
            } else {
                LOGGER.error("batch update status failed, " + response.getMessage());
            }

        } catch (Throwable e) {
            LOGGER.error("batchUpdateTaskStatus of jobInstanceId={} timeout", jobInstanceId, e);
        }

        return res;
    }
}
