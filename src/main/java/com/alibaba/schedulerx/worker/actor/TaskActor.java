/*
 * Routes four kinds of worker protocol messages to the TaskMaster registered for the message's job
 * instance in the shared TaskMasterPool, and ignores any other message type. Single task status
 * reports only update the master and send nothing back. The batch status, map and pull handlers
 * always reply to the sender: the response is built in the try or catch path and sent from a
 * finally block. A failure sets success false and carries the exception message.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.MapTaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;

import java.util.List;

public class TaskActor extends UntypedActor {

    /**
     * Every handler looks up its master here by job instance id, and each one handles a missing
     * master in its own way.
     */
    private TaskMasterPool masterPool = TaskMasterPool.INSTANCE;

    private static final Logger LOGGER = LogFactory.getLogger(TaskActor.class);

    /**
     * Messages of any other type are dropped with no reply and no log entry.
     */
    @Override
    public void onReceive(Object obj) throws Throwable {
        if (obj instanceof Worker.ContainerReportTaskStatusRequest) {
            Worker.ContainerReportTaskStatusRequest taskStatusRequest
                = (Worker.ContainerReportTaskStatusRequest)obj;
            handleTaskStatus(taskStatusRequest);
        } else if (obj instanceof Worker.ContainerBatchReportTaskStatuesRequest) {
            Worker.ContainerBatchReportTaskStatuesRequest request
                = (Worker.ContainerBatchReportTaskStatuesRequest)obj;
            handleBatchTaskStatues(request);
        } else if (obj instanceof Worker.WorkerMapTaskRequest) {
            Worker.WorkerMapTaskRequest request
                = (Worker.WorkerMapTaskRequest)obj;
            handleMapTask(request);
        } else if (obj instanceof Worker.PullTaskFromMasterRequest) {
            Worker.PullTaskFromMasterRequest request = (Worker.PullTaskFromMasterRequest)obj;
            handlePullTasks(request);
        }
    }

    /**
     * The sender gets no reply. If no master is found, the report is dropped after the debug log,
     * because that log line runs before the null check.
     */
    private void handleTaskStatus(Worker.ContainerReportTaskStatusRequest request) {
        try {
            long jobInstanceId = request.getJobInstanceId();
            TaskMaster taskMaster = masterPool.get(jobInstanceId);

            LOGGER.debug("handleTaskStatus, uniqueId:{}, status:{}, workerAddr:{}", IdUtil.getUniqueId(request.getJobId(),
                    request.getJobInstanceId(), request.getTaskId()),
                request.getStatus(), request.getWorkerAddr());
            if (taskMaster != null) {
                taskMaster.updateTaskStatus(request);
            }

        } catch (Throwable e) {
            // Failures are logged with their cause and not rethrown, so the actor keeps
            // processing later messages.
            LOGGER.error("jobInstanceId={}, taskId={}",
                request.getJobInstanceId(), request.getTaskId(), e);
        }
    }

    /**
     * The reply echoes the request's delivery id so the sender can match it to its batch. Success
     * is true even when no master exists for the instance, since that case is not treated as an
     * error.
     */
    private void handleBatchTaskStatues(Worker.ContainerBatchReportTaskStatuesRequest request) {
        LOGGER.info("jobInstanceId={}, serialNum={}, batch receive task status reqs, size:{}",
            request.getJobInstanceId(), request.getSerialNum(), request.getTaskStatuesCount());

        Worker.ContainerBatchReportTaskStatuesResponse response = null;
        try {
            long jobInstanceId = request.getJobInstanceId();
            TaskMaster taskMaster = masterPool.get(jobInstanceId);

            if (taskMaster != null) {
                taskMaster.batchUpdateTaskStatus(request);
            }
            response = Worker.ContainerBatchReportTaskStatuesResponse.newBuilder()
                .setSuccess(true)
                .setDeliveryId(request.getDeliveryId())
                .build();
        } catch (Throwable t) {
            LOGGER.error("jobInstanceId={}, handleBatchTaskStatues error.", request.getJobInstanceId(), t);
            response = Worker.ContainerBatchReportTaskStatuesResponse.newBuilder()
                .setSuccess(false)
                .setMessage(ExceptionUtil.getMessage(t))
                .setDeliveryId(request.getDeliveryId())
                .build();
        } finally {
            // Sending from finally means the sender always gets an answer, whether the batch
            // update succeeded or threw.
            getSender().tell(response, getSelf());
        }
    }

    /**
     * A master of the wrong type or a map failure also marks the instance FAILED under the
     * master's current serial number. A missing master only produces a failed reply.
     */
    private void handleMapTask(Worker.WorkerMapTaskRequest request) throws Exception {
        Worker.WorkerMapTaskResponse response = null;
        try {
            long jobInstanceId = request.getJobInstanceId();
            TaskMaster taskMaster = masterPool.get(jobInstanceId);
            if (taskMaster != null) {
                // Only a MapTaskMaster can accept mapped subtasks, so any other master fails the
                // whole instance.
                if (!(taskMaster instanceof MapTaskMaster)) {
                    response = Worker.WorkerMapTaskResponse.newBuilder()
                        .setSuccess(false)
                        .setMessage("TaskMaster is not MapTaskMaster")
                        .build();
                    taskMaster.updateNewInstanceStatus(taskMaster.getSerialNum(), InstanceStatus.FAILED,
                        "TaskMaster is not MapTaskMaster");

                } else {
                    try {
                        long startTime = System.currentTimeMillis();
                        // The boolean returned by map is passed back unchanged as the response's
                        // overload flag.
                        boolean overload = ((MapTaskMaster)taskMaster).map(
                            request.getTaskBodyList(), request.getTaskName());
                        LOGGER.debug("jobInstanceId={} map, cost={}ms", jobInstanceId,
                            (System.currentTimeMillis() - startTime));
                        response = Worker.WorkerMapTaskResponse.newBuilder()
                            .setSuccess(true)
                            .setOverload(overload)
                            .build();
                    } catch (Exception e) {
                        LOGGER.error("jobInstanceId={} map error", jobInstanceId, e);
                        taskMaster.updateNewInstanceStatus(taskMaster.getSerialNum(), InstanceStatus.FAILED,
                            ExceptionUtil.getMessage(e));
                        // Rethrowing hands the exception to the outer catch, which logs it again
                        // and builds the failed reply. By then the instance has already been
                        // marked FAILED.
                        throw e;
                    }
                }
            } else {
                // With no master, only a failed reply is sent and no instance status is changed.
                response = Worker.WorkerMapTaskResponse.newBuilder()
                    .setSuccess(false)
                    .setMessage("can't found TaskMaster by jobInstanceId=" + jobInstanceId)
                    .build();
            }
        } catch (Throwable t) {
            LOGGER.error("jobInstanceId={}, handleMapTask error.", request.getJobInstanceId(), t);
            response = Worker.WorkerMapTaskResponse.newBuilder()
                .setSuccess(false)
                .setMessage(ExceptionUtil.getMessage(t))
                .build();
        } finally {
            // The response is sent from finally, so the sender gets one on every path.
            getSender().tell(response, getSelf());
        }
    }

    /**
     * The master is looked up before the try block, so only the pull itself and building the
     * response are covered by the failure reply.
     */
    private void handlePullTasks(Worker.PullTaskFromMasterRequest request) {
        long jobInstanceId = request.getJobInstanceId();
        TaskMaster taskMaster = masterPool.get(jobInstanceId);
        Worker.PullTaskFromMasterResponse response = null;
        try {
            if (taskMaster != null && taskMaster instanceof MapTaskMaster) {
                // Passes the request's serial number, page size and worker address to the master.
                // The container start requests it returns are added to the response as they are.
                List<Worker.MasterStartContainerRequest> reqs = ((MapTaskMaster)taskMaster).syncPullTasks(request.getSerialNum(), request.getPageSize(), request.getWorkerIdAddr());
                response = Worker.PullTaskFromMasterResponse.newBuilder().setSuccess(true).addAllRequest(reqs).build();
            } else {
                response = Worker.PullTaskFromMasterResponse.newBuilder().setSuccess(false).setMessage("TaskMaster is null or not MapTaskMaster, jobInstanceId=" + jobInstanceId).build();
            }
        } catch (Throwable t) {
            LOGGER.error("", t);
            response = Worker.PullTaskFromMasterResponse.newBuilder().setSuccess(false).setMessage(ExceptionUtil.getMessage(t)).build();
        } finally {
            getSender().tell(response, getSelf());
        }
    }

}
