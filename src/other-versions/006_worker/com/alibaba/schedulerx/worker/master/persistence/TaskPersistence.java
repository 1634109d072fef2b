/*
 * Declares the task storage the master works through for one job instance: creating tasks one at a
 * time or in bulk, pulling a batch of tasks, updating their statuses, deriving the instance
 * status, and clearing the tasks.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.domain.TaskInfo;
import com.google.protobuf.ByteString;

import java.util.List;

public interface TaskPersistence {

    /**
     * task 表的初始化
     */
    void initTable() throws Exception;

    int updateTaskStatus(long jobInstanceId, List<Long> taskIds, TaskStatus taskStatus, String workerId, String workerAddr) throws Exception;

    void updateTaskStatues(List<Worker.ContainerReportTaskStatusRequest> taskStatusList) throws Exception;

    void clearTasks(long jobInstanceId) throws Exception;

    void createTask(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws Exception;

    void createTasks(List<Worker.MasterStartContainerRequest> requests, String workerId, String workerAddr) throws Exception;

    List<TaskInfo> pull(long jobInstanceId, int pullSize) throws Exception;

    InstanceStatus checkInstanceStatus(long jobInstanceId) throws Exception;

    /**
     * This is the only method here that declares no checked exception, so implementations must
     * catch or wrap SQL failures themselves.
     */
    int batchUpdateTaskStatus(long jobInstanceId, TaskStatus taskStatus, String workerId, String workerAddr);
}
