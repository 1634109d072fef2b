/*
 * Receives server requests about a job instance and turns them into actions on the shared
 * TaskMasterPool, which is keyed by job instance id. A submit request is converted into a
 * JobInstanceInfo, and a TaskMaster is created, registered in the pool and then started. Kill,
 * kill-task and check requests look the master up in the pool and either act on it or report that
 * it is missing. A retry request reuses the pooled master, or builds one from a smaller
 * JobInstanceInfo. The pool is also read by WorkerHeartbeatActor and TaskActor, so whether an id
 * is present there decides how all three answer.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceData;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo.JobInstanceInfoBuilder;
import com.alibaba.schedulerx.common.domain.RouteStrategyInfo;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Common.LabelWorkerAddrsEntry;
import com.alibaba.schedulerx.protocol.Common.UpstreamData;
import com.alibaba.schedulerx.protocol.Server.ServerCheckTaskMasterRequest;
import com.alibaba.schedulerx.protocol.Server.ServerCheckTaskMasterResponse;
import com.alibaba.schedulerx.protocol.Server.ServerKillJobInstanceRequest;
import com.alibaba.schedulerx.protocol.Server.ServerKillJobInstanceResponse;
import com.alibaba.schedulerx.protocol.Server.ServerKillTaskRequest;
import com.alibaba.schedulerx.protocol.Server.ServerKillTaskResponse;
import com.alibaba.schedulerx.protocol.Server.ServerRetryTasksRequest;
import com.alibaba.schedulerx.protocol.Server.ServerRetryTasksResponse;
import com.alibaba.schedulerx.protocol.Server.ServerSubmitJobInstanceRequest;
import com.alibaba.schedulerx.protocol.Server.ServerSubmitJobInstanceResponse;
import com.alibaba.schedulerx.protocol.Worker.WorkerReportJobInstanceStatusRequest;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.logcollector.ClientLoggerMessage;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.master.TaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMasterFactory;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.worker.log.Logger;
import org.joda.time.DateTime;

public class JobInstanceActor extends UntypedActor {

    /**
     * Process-wide singleton pool. handleSubmitJobInstance treats an id that is present as still
     * running, and the other handlers use it to find the instance's TaskMaster.
     */
    private TaskMasterPool      masterPool   = TaskMasterPool.INSTANCE;
    /**
     * Messages are filed under IdUtil.getUniqueIdWithoutTask(jobId, jobInstanceId), so each entry
     * belongs to a job instance rather than to a single task.
     */
    private LogCollector        logCollector = LogCollectorFactory.get();
    private static final Logger LOGGER       = LogFactory.getLogger(JobInstanceActor.class);

    /**
     * Message types not matched below get no reply and are not passed to unhandled, so they are
     * dropped silently.
     */
    @Override
    public void onReceive(Object obj) throws Throwable {
        if (obj instanceof ServerSubmitJobInstanceRequest) {
            handleSubmitJobInstance((ServerSubmitJobInstanceRequest) obj);
        } else if (obj instanceof ServerKillJobInstanceRequest) {
            handleKillJobInstance((ServerKillJobInstanceRequest) obj);
        } else if (obj instanceof ServerRetryTasksRequest) {
            handleRetryTasks((ServerRetryTasksRequest) obj);
        } else if (obj instanceof ServerKillTaskRequest) {
            handleKillTask((ServerKillTaskRequest) obj);
        } else if (obj instanceof ServerCheckTaskMasterRequest) {
            handCheckTaskMaster((ServerCheckTaskMasterRequest) obj);
        }
    }

    /**
     * Refuses a duplicate instance id. Otherwise it acknowledges the submit before building
     * anything, so a later failure in conversion, creation or submitInstance cannot change the
     * reply. Such a failure reaches the server only as a separate FAILED status report.
     */
    private void handleSubmitJobInstance(ServerSubmitJobInstanceRequest request) {
        LOGGER.debug("handleSubmitJobInstance, jobInstanceId=" + request.getJobInstanceId());
        ServerSubmitJobInstanceResponse response = null;
        // A second submit for an id that is already pooled gets success=false and leaves the
        // existing master untouched.
        if (masterPool.contains(request.getJobInstanceId())) {
            String errMsg = "jobInstanceId=" + request.getJobInstanceId() + " is still running!";
            LOGGER.debug(errMsg);
            logCollector.collect(IdUtil.getUniqueIdWithoutTask(request.getJobId(), request.getJobInstanceId()),
                    ClientLoggerMessage.appendMessage(
                            "[JobInstanceActor-handleSubmitJobInstance]server trigger client fail.", errMsg));
            response = ServerSubmitJobInstanceResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(errMsg)
                    .build();
            getSender().tell(response, getSelf());
        } else {
            response = ServerSubmitJobInstanceResponse.newBuilder()
                    .setSuccess(true)
                    .build();
            // The success reply goes out before the master exists. A success here only means the
            // request was accepted, not that the instance started.
            getSender().tell(response, getSelf());
            // The catch takes Throwable, so errors as well as exceptions from creation or start
            // turn into a FAILED report instead of escaping the actor.
            try {
                JobInstanceInfo jobInstanceInfo = convet2JobInstanceInfo(request);
                // put into pool before submitting the instance
                TaskMaster taskMaster = TaskMasterFactory.create(jobInstanceInfo, getContext());
                // The key comes from jobInstanceInfo, which holds the same id as the request
                // because the converter copies it across.
                masterPool.put(jobInstanceInfo.getJobInstanceId(), taskMaster);
                taskMaster.submitInstance(jobInstanceInfo);
                LOGGER.debug("submit jobInstanceId={} successfully", request.getJobInstanceId());
                logCollector.collect(IdUtil.getUniqueIdWithoutTask(request.getJobId(), request.getJobInstanceId()),
                        "[JobInstanceActor-handleSubmitJobInstance]server trigger client success.");
            } catch (Throwable e) {
                // The failed master leaves the pool first, so nothing below can keep it there and a
                // submit that follows the FAILED report is not refused as still running.
                masterPool.remove(request.getJobInstanceId());
                LOGGER.error("handleSubmitJobInstance error, jobInstanceId={}, ", request.getJobInstanceId(), e);
                logCollector.collect(IdUtil.getUniqueIdWithoutTask(request.getJobId(), request.getJobInstanceId()),
                        "[JobInstanceActor-handleSubmitJobInstance]server trigger client fail.", e);
                // The FAILED report carries the exception message as its result, and the request's
                // group id.
                WorkerReportJobInstanceStatusRequest req = WorkerReportJobInstanceStatusRequest.newBuilder()
                        .setJobId(request.getJobId())
                        .setJobInstanceId(request.getJobInstanceId())
                        .setStatus(InstanceStatus.FAILED.getValue())
                        .setResult(ExceptionUtil.getMessage(e))
                        .setGroupId(request.getGroupId())
                        .build();
                // Sent through the routing actor with no sender, so any answer does not come back
                // to this actor.
                SchedulerxWorker.AtLeastDeliveryRoutingActor.tell(req, null);
            }
        }
    }

    /**
     * Every branch and the catch assign response, so the finally block always replies. A success
     * only means killInstance returned without throwing.
     */
    private void handleKillJobInstance(ServerKillJobInstanceRequest request) {
        ServerKillJobInstanceResponse response = null;
        String uniqueId = IdUtil.getUniqueIdWithoutTask(request.getJobId(), request.getJobInstanceId());
        try {
            long jobInstanceId = request.getJobInstanceId();
            // An id that is not in the pool gets a failure reply naming it, and the refusal is
            // also written to the instance's collected log.
            if (!masterPool.contains(jobInstanceId)) {
                response = ServerKillJobInstanceResponse.newBuilder()
                        .setSuccess(false)
                        .setMessage(jobInstanceId + " is not exist!!!")
                        .build();
                logCollector.collect(uniqueId,
                        ClientLoggerMessage.appendMessage("[JobInstanceActor-handleKillJobInstance]server kill instance start fail.",
                                response.getMessage()));
            } else {
                // The TaskMaster receives the fixed reason "killed from server".
                masterPool.get(jobInstanceId).killInstance("killed from server");
                response = ServerKillJobInstanceResponse.newBuilder()
                        .setSuccess(true)
                        .build();
                logCollector.collect(uniqueId,
                        "[JobInstanceActor-handleKillJobInstance]server kill instance start success.");
            }
        } catch (Throwable e) {
            LOGGER.error("[JobInstanceActor]handleKillJobInstance error, uniqueId:{}", uniqueId, e);
            response = ServerKillJobInstanceResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            getSender().tell(response, getSelf());
        }
    }

    /**
     * Follows the same reply-in-finally pattern as handleKillJobInstance but writes nothing to the
     * log collector. The task is named by IdUtil.getUniqueId(jobId, jobInstanceId, taskId),
     * together with the worker id and address the server supplied.
     */
    private void handleKillTask(ServerKillTaskRequest request) {
        ServerKillTaskResponse response = null;
        try {
            long jobInstanceId = request.getJobInstanceId();
            if (!masterPool.contains(jobInstanceId)) {
                response = ServerKillTaskResponse.newBuilder()
                        .setSuccess(false)
                        .setMessage(jobInstanceId + " is not exist!!!")
                        .build();
            } else {
                masterPool.get(jobInstanceId)
                        .killTask(
                                IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(),
                                        request.getTaskId()),
                                request.getWorkerId(), request.getWorkerAddr());
                response = ServerKillTaskResponse.newBuilder()
                        .setSuccess(true)
                        .build();
            }
        } catch (Throwable e) {
            LOGGER.error("", e);
            response = ServerKillTaskResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            getSender().tell(response, getSelf());
        }
    }

    /**
     * <pre>
     *     TaskMaster不存在时重新创建并放入pool，然后重试tasks
     * </pre>
     * @param request
     */
    private void handleRetryTasks(ServerRetryTasksRequest request) {
        // The info is built even when a pooled master exists. In that case it goes unused, because
        // the pooled master is taken as it is.
        JobInstanceInfo jobInstanceInfo = convet2JobInstanceInfo(request);
        ServerRetryTasksResponse response = null;
        TaskMaster taskMaster = masterPool.get(jobInstanceInfo.getJobInstanceId());
        // With no pooled master, a new one is created from the retry request's limited fields and
        // registered before the retry is issued.
        if (taskMaster == null) {
            try {
                taskMaster = TaskMasterFactory.create(jobInstanceInfo, getContext());
                masterPool.put(jobInstanceInfo.getJobInstanceId(), taskMaster);
            } catch (Exception e) {
                LOGGER.error("", e);
                response = ServerRetryTasksResponse.newBuilder().setSuccess(false).setMessage(ExceptionUtil
                        .getMessage(e)).build();
            }
        }
        // Success is reported once retryTasks returns. Any result of the retry itself is not
        // waited for.
        if (taskMaster != null) {
            taskMaster.retryTasks(request.getRetryTaskEntityList());
            response = ServerRetryTasksResponse.newBuilder().setSuccess(true).build();
        }
        getSender().tell(response, getSelf());
    }

    /**
     * A pure membership query on the pool with no side effects. Success is true exactly when a
     * master is registered for the id.
     */
    private void handCheckTaskMaster(ServerCheckTaskMasterRequest request) {
        long jobInstanceId = request.getJobInstanceId();
        ServerCheckTaskMasterResponse response = null;
        if (!masterPool.contains(jobInstanceId)) {
            response = ServerCheckTaskMasterResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage("TaskMaster is not existed of jobInstance=" + jobInstanceId)
                    .build();
        } else {
            response = ServerCheckTaskMasterResponse.newBuilder()
                    .setSuccess(true)
                    .build();
        }
        getSender().tell(response, getSelf());
    }

    /**
     * Copies the submit request into a JobInstanceInfo. Optional fields are set only when the
     * request has them, otherwise the builder keeps its own values; timeType falls back to 0 and
     * timeExpression to null.
     */
    private JobInstanceInfo convet2JobInstanceInfo(ServerSubmitJobInstanceRequest request) {
        // Shuffling needs a mutable list, and the copy leaves the request's own list unchanged.
        List<String> workers = Lists.newCopyOnWriteArrayList(request.getWorkersList());
        // 打散workers顺序
        Collections.shuffle(workers);
        JobInstanceInfoBuilder builder = JobInstanceInfo.newBuilder();
        builder.setJobId(request.getJobId());
        builder.setJobInstanceId(request.getJobInstanceId());
        builder.setExecuteMode(request.getExecuteMode());
        builder.setJobType(request.getJobType());
        builder.setContent(request.getContent());
        builder.setUser(request.getUser());
        if (request.hasJobName()) {
            builder.setJobName(request.getJobName());
        }
        builder.setScheduleTime(new DateTime(request.getScheduleTime()));
        builder.setDataTime(new DateTime(request.getDataTime()));
        builder.setAllWorkers(workers);
        builder.setJobConcurrency(request.getJobConcurrency());
        builder.setRegionId(request.getRegionId());
        builder.setAppGroupId(request.getAppGroupId());
        builder.setTimeType(request.hasTimeType() ? request.getTimeType() : 0);
        builder.setTimeExpression(request.hasTimeExpression() ? request.getTimeExpression() : null);
        builder.setGroupId(request.getGroupId());
        if (request.hasParameters()) {
            builder.setParameters(request.getParameters());
        }
        if (request.hasXattrs()) {
            builder.setXattrs(request.getXattrs());
        }
        if (request.hasInstanceParameters()) {
            builder.setInstanceParameters(request.getInstanceParameters());
        }
        // Each upstream entry becomes a (job name, data) pair. With no upstream data the list is
        // empty, not null.
        List<UpstreamData> upstreamDataList = request.getUpstreamDataList();
        List<JobInstanceData> upstreamDataPairList = Lists.newArrayList();
        for (UpstreamData upstreamData : upstreamDataList) {
            upstreamDataPairList.add(new JobInstanceData(upstreamData.getJobName(), upstreamData.getData()));
        }
        builder.setUpstreamData(upstreamDataPairList);
        if (request.hasMaxAttempt()) {
            builder.setMaxAttempt(request.getMaxAttempt());
        }
        if (request.hasAttempt()) {
            builder.setAttempt(request.getAttempt());
        }
        if (request.hasRouteType()) {
            // The third RouteStrategyInfo argument is always 1 here.
            builder.setRouteStrategyInfo(new RouteStrategyInfo(request.getRouteType(),
                request.getRouteStrategyContent(), 1));
        }
        if (request.hasNamespace()) {
            builder.setNamespace(request.getNamespace());
        }
        if (request.hasTemplate()) {
            builder.setTemplate(request.getTemplate());
        }
        // If a label repeats, the later entry wins. For entries ("a",[x]) then ("a",[y]), the map
        // ends up as a→[y].
        Map<String, List<String>> targetWorkerAddrsMap = Maps.newHashMap();
        for (LabelWorkerAddrsEntry entry : request.getLabelWorkerAddrsList()) {
            targetWorkerAddrsMap.put(entry.getLabel(), entry.getWorkerAddrsList());
        }
        builder.setTargetWorkerAddrsMap(targetWorkerAddrsMap);
        return builder.build();
    }

    /**
     * Builds a smaller info than the submit converter. Workers are copied but not shuffled, and
     * there is no job name, parameters, upstream data, route strategy, namespace or label map. A
     * master created during a retry therefore sees the builder's defaults for those fields.
     */
    private JobInstanceInfo convet2JobInstanceInfo(ServerRetryTasksRequest request) {
        return JobInstanceInfo.newBuilder().setJobId(request.getJobId())
                .setJobInstanceId(request.getJobInstanceId())
                .setExecuteMode(request.getExecuteMode())
                .setJobType(request.getJobType())
                .setUser(request.getUser())
                .setContent(request.getContent())
                .setScheduleTime(new DateTime(request.getScheduleTime()))
                .setDataTime(new DateTime(request.getDataTime()))
                .setAllWorkers(Lists.newCopyOnWriteArrayList(request.getWorkersList()))
                .setGroupId(request.getGroupId())
                .setTimeType(request.hasTimeType() ? request.getTimeType() : 0)
                .setTimeExpression(request.hasTimeExpression() ? request.getTimeExpression() : null)
                .build();
    }
}
