/*
 * Routes task-level messages to the TaskMaster pooled under the message's job instance id. Single
 * status reports are applied with no reply. Batch status reports are always acknowledged with the
 * request's deliveryId. Map requests are answered with success and an overload flag. When no
 * master is found, status reports are ignored, while a map request gets a failure reply.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Worker.ContainerBatchReportTaskStatuesRequest;
import com.alibaba.schedulerx.protocol.Worker.ContainerBatchReportTaskStatuesResponse;
import com.alibaba.schedulerx.protocol.Worker.ContainerReportTaskStatusRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerMapTaskRequest;
import com.alibaba.schedulerx.protocol.Worker.WorkerMapTaskResponse;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.master.MapTaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;

import org.apache.logging.log4j.Logger;

public class TaskActor extends UntypedActor {

    private TaskMasterPool      masterPool = TaskMasterPool.INSTANCE;
    private static final Logger LOGGER     = LogFactory.getLogger(TaskActor.class);

    @Override
    public void onReceive(Object obj) throws Throwable {
        if (obj instanceof ContainerReportTaskStatusRequest) {
            handleTaskStatus((ContainerReportTaskStatusRequest) obj);
        } else if (obj instanceof ContainerBatchReportTaskStatuesRequest) {
            handleBatchTaskStatues((ContainerBatchReportTaskStatuesRequest) obj);
        } else if (obj instanceof WorkerMapTaskRequest) {
            handleMapTask((WorkerMapTaskRequest) obj);
        }
    }

    /**
     * Sends no reply. A report for an id that is not pooled is dropped, and the unique id is built
     * only for the debug log.
     */
    private void handleTaskStatus(ContainerReportTaskStatusRequest request) {
        TaskMaster taskMaster = masterPool.get(request.getJobInstanceId());
        LOGGER.debug("handleTaskStatus, uniqueId:{}, status:{}, workerAddr:{}",
                IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId()),
                request.getStatus(), request.getWorkerAddr());
        if (taskMaster != null) {
            taskMaster.updateTaskStatus(request);
        }
    }

    /**
     * Both outcomes echo the request's deliveryId. If the master is gone, the batch is still
     * acknowledged as a success without being applied.
     */
    private void handleBatchTaskStatues(ContainerBatchReportTaskStatuesRequest request) {
        LOGGER.info("jobInstanceId={}, batch receive task status reqs, size:{}", request.getJobInstanceId(),
                request.getTaskStatuesCount());
        ContainerBatchReportTaskStatuesResponse response = null;
        try {
            TaskMaster taskMaster = masterPool.get(request.getJobInstanceId());
            // TaskMaster可能已不存在，此时忽略上报
            if (taskMaster != null) {
                taskMaster.batchUpdateTaskStatus(request);
            }
            response = ContainerBatchReportTaskStatuesResponse
                    .newBuilder()
                    .setSuccess(true)
                    .setDeliveryId(request.getDeliveryId())
                    .build();
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={}, handleBatchTaskStatues error.", request.getJobInstanceId(), e);
            response = ContainerBatchReportTaskStatuesResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .setDeliveryId(request.getDeliveryId())
                    .build();
        }  finally {
            getSender().tell(response, getSelf());
        }
    }

    /**
     * If map throws, the inner catch first marks the instance FAILED and rethrows. The outer catch
     * then turns the error into a failure response, and the finally block sends it, so the caller
     * always gets exactly one reply.
     */
    private void handleMapTask(WorkerMapTaskRequest request) throws Exception {
        WorkerMapTaskResponse response = null;
        try {
            long jobInstanceId = request.getJobInstanceId();
            TaskMaster taskMaster = masterPool.get(jobInstanceId);
            if (taskMaster != null) {
                if (taskMaster instanceof MapTaskMaster) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // The returned overload flag is passed back to the requester unchanged in
                        // a successful response.
                        boolean overload = ((MapTaskMaster)taskMaster).map(request.getTaskBodyList(),
                                request.getTaskName());
                        LOGGER.debug("jobInstanceId={} map, cost={}ms", jobInstanceId,
                                (System.currentTimeMillis() - startTime));
                        response = WorkerMapTaskResponse.newBuilder()
                                .setSuccess(true)
                                .setOverload(overload)
                                .build();
                    } catch (Exception e) {
                        LOGGER.error("jobInstanceId={} map error", jobInstanceId, e);
                        taskMaster.updateNewInstanceStatus(InstanceStatus.FAILED, ExceptionUtil.getMessage(e));
                        throw e;
                    }
                } else {
                    // 任务类型不符
                    response = WorkerMapTaskResponse.newBuilder()
                            .setSuccess(false)
                            .setMessage("TaskMaster is not MapTaskMaster")
                            .build();
                    // A master of the wrong type also moves its instance to FAILED, in addition to
                    // the failure reply.
                    taskMaster.updateNewInstanceStatus(InstanceStatus.FAILED, "TaskMaster is not MapTaskMaster");
                }
            } else {
                // A missing master gives only a failure reply. No instance status is changed
                // because there is no master to update.
                response = WorkerMapTaskResponse.newBuilder()
                        .setSuccess(false)
                        .setMessage("can't found TaskMaster by jobInstanceId=" + jobInstanceId)
                        .build();
            }
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={}, handleMapTask error.", request.getJobInstanceId(), e);
            response = WorkerMapTaskResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage(ExceptionUtil.getMessage(e))
                    .build();
        } finally {
            getSender().tell(response, getSelf());
        }
    }
}
