/*
 * Stand-in for the scheduling server and its console: the task store of parallel mode, which the
 * worker's ServerTaskPersistence keeps on the server. In memory, with the rules of the worker's
 * local H2 store (TaskDao): tasks bound to a worker start RUNNING, a reset to INIT only takes
 * RUNNING tasks, a pull hands out INIT tasks and marks them PULLED. Cleared tasks are kept aside
 * for the retry command.
 */
package com.alibaba.schedulerx.stub.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.google.protobuf.ByteString;

/**
 * The tasks of each job instance, by task id, in the order they were created.
 */
public class TaskStore {

    /**
     * One task of a job instance.
     */
    public static class Task {
        public long jobId;
        public long instanceId;
        public long taskId;
        public String name;
        public ByteString body;
        public int status;
        public String workerId = "";
        public String workerAddr = "";
        public String result = "";
        public String progress = "";
        public String labelMap = "";
    }

    private final Map<Long, Map<Long, Task>> tasks = new HashMap<Long, Map<Long, Task>>();
    /** The tasks of each instance as they were when the worker cleared them, for retry. */
    private final Map<Long, Map<Long, Task>> cleared = new HashMap<Long, Map<Long, Task>>();

    /**
     * Stores the tasks of the request: RUNNING on the request's worker, or INIT when it names none.
     * A task id given again replaces the task.
     */
    public synchronized int create(Worker.WorkerBatchCreateTasksRequest request) {
        boolean bound = !request.getWorkerId().isEmpty();
        for (Worker.WorkerCreateTaskRequest create : request.getTaskList()) {
            Task task = new Task();
            task.jobId = create.getJobId();
            task.instanceId = create.getJobInstanceId();
            task.taskId = create.getTaskId();
            task.name = create.getTaskName();
            task.body = create.getTaskBody();
            task.labelMap = create.getLabelMap();
            task.status = bound ? TaskStatus.RUNNING.getValue() : TaskStatus.INIT.getValue();
            task.workerId = request.getWorkerId();
            task.workerAddr = request.getWorkerAddr();
            Map<Long, Task> instanceTasks = tasks.get(task.instanceId);
            if (instanceTasks == null) {
                instanceTasks = new LinkedHashMap<Long, Task>();
                tasks.put(task.instanceId, instanceTasks);
            }
            instanceTasks.put(task.taskId, task);
        }
        return request.getTaskCount();
    }

    /**
     * Up to pageSize INIT tasks of the instance, now PULLED.
     */
    public synchronized List<Task> pull(long instanceId, int pageSize) {
        List<Task> pulled = new ArrayList<Task>();
        for (Task task : list(instanceId)) {
            if (pulled.size() >= pageSize) {
                break;
            }
            if (task.status == TaskStatus.INIT.getValue()) {
                task.status = TaskStatus.PULLED.getValue();
                pulled.add(task);
            }
        }
        return pulled;
    }

    /**
     * Sets the status (and worker) of the given tasks; with status INIT only RUNNING tasks change.
     * infos, when given, carry each task's result and progress. A report that comes after the
     * clear updates the tasks kept aside. Returns the count changed.
     */
    public synchronized int update(long instanceId, Collection<Long> taskIds, int status, String workerId,
                                   String workerAddr, Map<Long, Worker.TaskStatusInfo> infos) {
        Map<Long, Task> instanceTasks = tasks.containsKey(instanceId) ? tasks.get(instanceId) : cleared.get(instanceId);
        int count = 0;
        for (Long taskId : taskIds) {
            Task task = instanceTasks == null ? null : instanceTasks.get(taskId);
            if (task == null || !changes(task, status)) {
                continue;
            }
            task.status = status;
            task.workerId = workerId;
            task.workerAddr = workerAddr;
            Worker.TaskStatusInfo info = infos == null ? null : infos.get(taskId);
            if (info != null) {
                task.result = info.getResult();
                task.progress = info.getProgress();
            }
            count++;
        }
        return count;
    }

    /**
     * Sets the status of every task of the instance, or only of the given worker's tasks when
     * workerId is not null. Returns the count changed.
     */
    public synchronized int updateAll(long instanceId, int status, String workerId, String workerAddr) {
        int count = 0;
        for (Task task : list(instanceId)) {
            if (workerId != null && !(workerId.equals(task.workerId) && workerAddr.equals(task.workerAddr))) {
                continue;
            }
            if (changes(task, status)) {
                task.status = status;
                count++;
            }
        }
        return count;
    }

    private static boolean changes(Task task, int status) {
        return status != TaskStatus.INIT.getValue() || task.status == TaskStatus.RUNNING.getValue();
    }

    /**
     * Drops the tasks of the instance; they stay readable through listOrCleared.
     */
    public synchronized int clear(long instanceId) {
        Map<Long, Task> removed = tasks.remove(instanceId);
        if (removed != null) {
            cleared.put(instanceId, removed);
        }
        return removed == null ? 0 : removed.size();
    }

    /**
     * RUNNING while a task of the instance is not finished, else SUCCESS (also with no tasks).
     */
    public synchronized InstanceStatus instanceStatus(long instanceId) {
        for (Task task : list(instanceId)) {
            if (!TaskStatus.parseValue(task.status).isFinish()) {
                return InstanceStatus.RUNNING;
            }
        }
        return InstanceStatus.SUCCESS;
    }

    public synchronized List<Task> list(long instanceId) {
        Map<Long, Task> instanceTasks = tasks.get(instanceId);
        return instanceTasks == null ? new ArrayList<Task>() : new ArrayList<Task>(instanceTasks.values());
    }

    /**
     * The tasks of the instance, or when it has none the tasks it had when last cleared.
     */
    public synchronized List<Task> listOrCleared(long instanceId) {
        List<Task> list = list(instanceId);
        Map<Long, Task> old = cleared.get(instanceId);
        return list.isEmpty() && old != null ? new ArrayList<Task>(old.values()) : list;
    }

    /**
     * Task count of the instance by status name.
     */
    public synchronized Map<String, Integer> counts(long instanceId) {
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Task task : list(instanceId)) {
            String name = TaskStatus.parseValue(task.status).name();
            counts.put(name, counts.containsKey(name) ? counts.get(name) + 1 : 1);
        }
        return counts;
    }
}
