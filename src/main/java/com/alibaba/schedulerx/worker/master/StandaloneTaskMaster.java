/*
 * Runs a standalone job as one task per run, and turns that task's reported status into the
 * instance status. submitInstance starts a new run and registers the task in taskStatusMap. It
 * then tries the workers in turn and fails the instance if none starts the container.
 * updateTaskStatus accepts only reports from the current run for that registered task.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

/**
 * Master of a standalone job: one task on one worker of the instance, tried in the order of the
 * worker list until one accepts it. The status of the instance is the status of that task.
 */
public class StandaloneTaskMaster extends TaskMaster {

    private static final Logger LOGGER = LogFactory.getLogger(StandaloneTaskMaster.class);

    public StandaloneTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
    }

    @Override
    public void submitInstance(JobInstanceInfo jobInstanceInfo) throws Exception {
        // A new serial number marks this run; reports carrying another serial number are dropped
        // in updateTaskStatus.
        init();
        long taskId = aquireTaskId();
        String uniqueId = IdUtil.getUniqueId(jobInstanceInfo.getJobId(), jobInstanceInfo.getJobInstanceId(), taskId);
        // The task is registered before the container starts, so a report arriving during
        // startContainer passes the containsKey check below.
        taskStatusMap.put(uniqueId, TaskStatus.INIT);
        Worker.MasterStartContainerRequest request = convert2StartContainerRequestBuilder(jobInstanceInfo, taskId)
            .build();
        // Each worker gets up to 5 seconds before the next is tried. An empty worker list returns
        // null at once and fails the instance.
        if (startContainer(request, getAllWorkers()) == null) {
            updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED,
                "no worker of " + getAllWorkers() + " could start the job");
        }
    }

    @Override
    public void updateTaskStatus(Worker.ContainerReportTaskStatusRequest request) {
        if (request.getSerialNum() != getSerialNum()) {
            LOGGER.warn("ignore report of serialNum={}, current serialNum={}", request.getSerialNum(), getSerialNum());
            return;
        }
        TaskStatus taskStatus = TaskStatus.parseValue(request.getStatus());
        String uniqueId = IdUtil.getUniqueId(request.getJobId(), request.getJobInstanceId(), request.getTaskId());
        // Reports for task ids this master never registered are ignored.
        if (!taskStatusMap.containsKey(uniqueId)) {
            return;
        }
        taskStatusMap.put(uniqueId, taskStatus);
        InstanceStatus newStatus;
        if (TaskStatus.SUCCESS.equals(taskStatus)) {
            newStatus = InstanceStatus.SUCCESS;
        } else if (TaskStatus.FAILED.equals(taskStatus)) {
            newStatus = InstanceStatus.FAILED;
        } else {
            // Any non-final task status maps to RUNNING, which updateNewInstanceStatus ignores
            // because it is not final.
            newStatus = InstanceStatus.RUNNING;
        }
        // The container's result text is passed on only when the report carries one.
        updateNewInstanceStatus(request.getSerialNum(), request.getJobInstanceId(), newStatus,
            request.hasResult() ? request.getResult() : null);
    }
}
