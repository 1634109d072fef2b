/*
 * Runs a sharding job as one task per shard listed in the job parameters, and tracks each shard's
 * status for the progress view. submitInstance parses the shards and starts a run with a new
 * serial number. It then gives each shard a task id and records it in both maps before sending all
 * start requests in one dispatch. onTaskStatusChanged updates the shard entry for each reported
 * task id. getJobInstanceProgress serialises the entries, and clear drops both maps together with
 * the inherited state.
 */
package com.alibaba.schedulerx.worker.master;

import akka.actor.ActorContext;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.ShardingTaskProgress;
import com.alibaba.schedulerx.common.domain.ShardingTaskStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.HessianUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.protobuf.ByteString;
import com.alibaba.schedulerx.worker.domain.ShardingTask;
import com.alibaba.schedulerx.worker.master.persistence.H2MemoryPersistence;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Master of sharding jobs: the job parameters list the shards as "id=parameter" separated by
 * commas (or new lines), e.g. "0=a,1=b,2=c"; every shard runs once as a task whose body is its
 * ShardingTask, with the number of shards as sharding count. Tasks are kept in memory as for grid
 * jobs.
 */
public class ShardingTaskMaster extends MapTaskMaster {

    /**
     * Task name shared by every shard task; the shard itself travels in the task body.
     */
    private static final String SHARDING_TASK_NAME = "SHARDING_TASK";

    /**
     * Status of every shard of the run, by task id.
     */
    private Map<Long, ShardingTaskStatus> shardingStatusMap = Maps.newConcurrentMap();
    /**
     * Maps each task id to its shard id, so a report can be matched to its shard. Reports for task
     * ids not recorded here change no shard status.
     */
    private Map<Long, Long> taskShardingIdMap = Maps.newConcurrentMap();

    /**
     * Replaces the inherited task persistence with the in-memory H2 singleton and makes sure its
     * table exists before any task is registered.
     */
    public ShardingTaskMaster(JobInstanceInfo jobInstanceInfo, ActorContext actorContext) throws Exception {
        super(jobInstanceInfo, actorContext);
        this.taskPersistence = H2MemoryPersistence.getInstance();
        this.taskPersistence.initTable();
    }

    @Override
    public void submitInstance(JobInstanceInfo jobInstanceInfo) throws Exception {
        // Starts the run first, so the FAILED status on a parse error is sent with the serial
        // number of this run.
        init();
        List<ShardingTask> shardingTasks;
        try {
            shardingTasks = parseShardingTasks(jobInstanceInfo.getParameters());
        } catch (IOException e) {
            // A malformed parameter list ends the instance FAILED with the parse message, before
            // the monitor thread starts or any task is registered.
            updateNewInstanceStatus(getSerialNum(), jobInstanceInfo.getJobInstanceId(), InstanceStatus.FAILED,
                e.getMessage());
            return;
        }
        startMonitorThread();
        List<Worker.MasterStartContainerRequest> requests = Lists.newArrayList();
        for (ShardingTask shardingTask : shardingTasks) {
            // Task ids come from the master's counter and are independent of shard ids. For
            // "5=a,9=b" on a fresh master, shards 5 and 9 get task ids 0 and 1.
            long taskId = aquireTaskId();
            registerTask(taskId, SHARDING_TASK_NAME);
            // Both maps are filled before dispatch, so a report that arrives early still finds its
            // shard.
            taskShardingIdMap.put(taskId, shardingTask.getId());
            shardingStatusMap.put(taskId, new ShardingTaskStatus(shardingTask.getId(), "", TaskStatus.INIT.getValue()));
            // The ShardingTask is Hessian-serialised as the task body. Every request carries the
            // total shard count, for example 3 for "0=a,1=b,2=c".
            requests.add(convert2StartContainerRequestBuilder(jobInstanceInfo, taskId, SHARDING_TASK_NAME,
                ByteString.copyFrom(HessianUtil.toBytes(shardingTask)))
                .setShardingNum(shardingTasks.size())
                .build());
        }
        // Nothing is sent until every shard is registered.
        dispatchTasks(requests);
    }

    @Override
    protected void onTaskStatusChanged(Worker.ContainerReportTaskStatusRequest report, TaskStatus taskStatus) {
        // Reports of task ids that are not shards are skipped.
        Long shardingId = taskShardingIdMap.get(report.getTaskId());
        if (shardingId != null) {
            // The entry is replaced with the reporting worker's address and the new status value.
            shardingStatusMap.put(report.getTaskId(),
                new ShardingTaskStatus(shardingId, report.getWorkerAddr(), taskStatus.getValue()));
        }
    }

    @Override
    public String getJobInstanceProgress() {
        ShardingTaskProgress progress = new ShardingTaskProgress();
        // The shards come from a concurrent hash map, so they appear in no fixed order.
        progress.setShardingProgress(shardingStatusMap.values());
        return JsonUtil.toJson(progress);
    }

    @Override
    public void clear() {
        super.clear();
        shardingStatusMap.clear();
        taskShardingIdMap.clear();
    }

    /**
     * The shards listed in the job parameters, e.g. "0=a,1=b,2=c".
     */
    static List<ShardingTask> parseShardingTasks(String parameters) throws IOException {
        List<ShardingTask> shardingTasks = Lists.newArrayList();
        if (parameters != null) {
            // Commas and new lines both separate entries, so "0=a\n1=b" and "0=a,1=b" parse the
            // same way.
            for (String item : parameters.split("[,\\n]")) {
                item = item.trim();
                // Blank entries are skipped, so "0=a,,1=b," yields two shards.
                if (item.isEmpty()) {
                    continue;
                }
                int index = item.indexOf('=');
                // This rejects entries with no '=' (index -1) and entries with an empty id such as
                // "=a" (index 0).
                if (index <= 0) {
                    throw new IOException("sharding parameter '" + item + "' is not of the form id=parameter");
                }
                try {
                    // Only the first '=' splits the entry, so "1 = x=y" gives id 1 and parameter
                    // "x=y". Duplicate ids are not rejected: "0=a,0=b" yields two tasks with shard
                    // id 0.
                    long id = Long.parseLong(item.substring(0, index).trim());
                    shardingTasks.add(new ShardingTask(id, item.substring(index + 1).trim()));
                } catch (NumberFormatException e) {
                    // Non-numeric ids and ids outside the long range both surface as this
                    // IOException.
                    throw new IOException("sharding id of '" + item + "' is not a number");
                }
            }
        }
        // A null parameter string, or one with only blanks and separators, fails here.
        if (shardingTasks.isEmpty()) {
            throw new IOException("no sharding parameters, expected like 0=a,1=b,2=c");
        }
        return shardingTasks;
    }
}
