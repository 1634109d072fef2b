/*
 * Stores a job instance's tasks in an H2 table through TaskDao, with the subclass setting the
 * connection pool and dao before any call. Tasks are inserted, pulled in pages that flip them from
 * INIT to PULLED, and deleted once their status is reported. An instance therefore counts as
 * RUNNING while any of its rows remain and as SUCCESS when none do. initTable drops and recreates
 * the table once per object under double-checked locking on a volatile flag. Some writes log the
 * error and return -1 instead of throwing.
 */
package com.alibaba.schedulerx.worker.master.persistence;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.domain.TaskInfo;
import com.alibaba.schedulerx.worker.domain.TaskStatistics;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public abstract class H2Persistence implements TaskPersistence {

    private static final Logger LOGGER = LogFactory.getLogger(H2Persistence.class);

    /**
     * Set by the subclass constructor; the methods here use these two fields without null checks.
     */
    protected H2ConnectionPool h2CP;
    protected TaskDao taskDao;
    /**
     * Volatile so that a thread seeing true on the unlocked check also sees the finished table
     * setup.
     */
    private volatile boolean inited = false;

    @Override
    public void initTable() throws Exception {
        if (!inited) {
            synchronized(this) {
                if (!inited) {
                    // Dropping first wipes any rows left in the table, so the first init on an
                    // object starts from an empty store.
                    taskDao.dropTable();
                    taskDao.createTable();
                    inited = true;
                }
            }
        }
    }

    @Override
    public int updateTaskStatus(long jobInstanceId, List<Long> taskIds, TaskStatus status, String workerId, String workerAddr) throws Exception {
        // -1 means either an empty id list or a failed update; the exception is logged, not
        // thrown.
        int res = -1;
        if (CollectionUtils.isEmpty(taskIds)) { return res; }

        try {
            res = taskDao.updateStatus(jobInstanceId, taskIds, status.getValue(), workerId, workerAddr);
        } catch (Exception e) {
            LOGGER.error("jobInstanceId={}, updateTaskStatus error", jobInstanceId, e);
        }

        return res;
    }

    @Override
    public void updateTaskStatues(List<Worker.ContainerReportTaskStatusRequest> taskStatusInfos) throws Exception {
        if (CollectionUtils.isEmpty(taskStatusInfos)) { return; }

        // All reports are taken to share the first one's job instance, and the rows named by these
        // ids are deleted rather than updated, which is what lets checkInstanceStatus reach
        // SUCCESS.
        long jobInstanceId = taskStatusInfos.get(0).getJobInstanceId();
        List<Long> taskIds = Lists.newArrayList();
        for (Worker.ContainerReportTaskStatusRequest taskStatusInfo : taskStatusInfos) {
            taskIds.add(taskStatusInfo.getTaskId());
        }
        taskDao.batchDeleteTasks(jobInstanceId, taskIds);
    }

    @Override
    public void clearTasks(long jobInstanceId) throws Exception {
        taskDao.deleteByJobInstanceId(jobInstanceId);
    }

    @Override
    public void createTask(long jobId, long jobInstanceId, long taskId, String taskName, ByteString taskBody) throws Exception {
        taskDao.insert(jobId, jobInstanceId, taskId, taskName, taskBody);
    }

    @Override
    public void createTasks(List<Worker.MasterStartContainerRequest> containers, String workerId, String workerAddr) throws Exception {
        taskDao.batchInsert(containers, workerId, workerAddr);
    }

    @Override
    public List<TaskInfo> pull(long jobInstanceId, int pageSize) throws Exception {
        List<TaskInfo> taskInfoList = Lists.newArrayList();

        // Reads only INIT rows of this instance, at most pageSize of them.
        List<TaskSnapshot> taskSnapshots = taskDao.queryTaskList(jobInstanceId, TaskStatus.INIT.getValue(), pageSize);
        if (!taskSnapshots.isEmpty()) {
            List<Long> taskIdList = Lists.newArrayList();
            for (TaskSnapshot taskSnapshot : taskSnapshots) {
                taskIdList.add(taskSnapshot.getTask_id());
                taskInfoList.add(convert2TaskInfo(taskSnapshot));
            }
            // Marking the page PULLED keeps the next pull from returning the same tasks; for
            // example, a first pull of 100 over 250 INIT rows leaves 150 for later pulls.
            taskDao.batchUpdateStatus(jobInstanceId, taskIdList, TaskStatus.PULLED.getValue());
        }

        return taskInfoList;
    }

    @Override
    public InstanceStatus checkInstanceStatus(Long jobInstanceId) throws Exception {
        long taskCnt = taskDao.queryTaskCount(jobInstanceId);
        // For example, 3 rows left gives RUNNING and 0 rows gives SUCCESS.
        return taskCnt > 0 ? InstanceStatus.RUNNING : InstanceStatus.SUCCESS;
    }

    @Override
    public InstanceStatus checkInstanceStatus(Long jobInstanceId, Long batchNo) throws Exception {
        // Same rule for one batch: RUNNING while any row of that batch is left.
        return taskDao.exist(jobInstanceId, batchNo) ? InstanceStatus.RUNNING : InstanceStatus.SUCCESS;
    }

    /**
     * Copies the row's task id, name, body, job id and instance id into a TaskInfo for the caller.
     */
    private TaskInfo convert2TaskInfo(TaskSnapshot taskSnapshot) {
        return TaskInfo.newBuilder()
                .setTaskId(taskSnapshot.getTask_id())
                .setTaskName(taskSnapshot.getTask_name())
                .setTaskBody(taskSnapshot.getTask_body())
                .setJobId(taskSnapshot.getJob_id())
                .setJobInstanceId(taskSnapshot.getJob_instance_id())
                .build();
    }

    private TaskSnapshot convert2TaskSnapshot(TaskInfo taskInfo) {
        TaskSnapshot taskSnapshot = new TaskSnapshot();
        taskSnapshot.setJob_id(taskInfo.getJobId());
        taskSnapshot.setJob_instance_id(taskInfo.getJobInstanceId());
        taskSnapshot.setTask_id(taskInfo.getTaskId());
        taskSnapshot.setTask_name(taskInfo.getTaskName());
        taskSnapshot.setTask_body(taskInfo.getTaskBody());

        return taskSnapshot;
    }

    @Override
    public int batchUpdateTaskStatus(long jobInstanceId, TaskStatus status, String workerId, String workerAddr) {
        // Returns the dao's count, or -1 when a SQLException is logged; other exceptions still
        // propagate.
        int res = -1;
        try {
            res = taskDao.batchUpdateStatus(jobInstanceId, status.getValue(), workerId, workerAddr);
        } catch (SQLException e) {
            LOGGER.error("batchUpdateTaskStatus error.", e);
        }
        return res;
    }

    public TaskStatistics getTaskStatistics() throws Exception {
        return taskDao.getTaskStatistics();
    }

    public List<Long> getDistinctInstanceIds() throws Exception {
        return taskDao.getDistinctInstanceIds();
    }

    /**
     * Lets callers see whether initTable has already run on this object.
     */
    public boolean isInited() {
        return inited;
    }
}
