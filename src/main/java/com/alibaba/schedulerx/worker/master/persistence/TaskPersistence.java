/*
 * Declares the storage operations for a job instance's tasks. These are table setup, storing
 * single or batched tasks, updating status per task list or per worker, pulling pages of tasks,
 * checking an instance's status overall or per batch, and clearing an instance's tasks.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.protobuf.ByteString;
import com.alibaba.schedulerx.worker.domain.TaskInfo;

import java.util.List;

public interface TaskPersistence {

    /**
     * Prepares the storage the other methods use and declares a broad Exception, leaving the
     * failure types to each implementation.
     */
    void initTable() throws Exception;

    /**
     * 批量更新指定task的状态
     */
    int updateTaskStatus(long jobInstanceId, List<Long> taskIds, TaskStatus status, String workerId, String workerAddr) throws Exception;

    /**
     * 更新任务状态
     */
    void updateTaskStatues(List<Worker.ContainerReportTaskStatusRequest> reports) throws Exception;

    /**
     * 清理task
     */
    void clearTasks(long jobInstanceId) throws Exception;

    /**
     * 存储task
     */
    void createTask(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws Exception;

    /**
     * 批量存储task
     */
    void createTasks(List<Worker.MasterStartContainerRequest> containers, String workerId, String workerAddr) throws Exception;

    /**
     * 拉取任务batch
     */
    List<TaskInfo> pull(long jobInstanceId, int pageSize) throws Exception;

    /**
     * 检查任务状态
     */
    InstanceStatus checkInstanceStatus(Long jobInstanceId) throws Exception;

    /**
     * 检查instance执行状态
     */
    InstanceStatus checkInstanceStatus(Long jobInstanceId, Long batchNo) throws Exception;

    /**
     * 批量更新task状态
     */
    int batchUpdateTaskStatus(long jobInstanceId, TaskStatus status, String workerId, String workerAddr);
}
