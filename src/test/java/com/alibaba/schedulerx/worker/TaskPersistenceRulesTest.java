/*
 * Exercises the H2 in-memory TaskPersistence directly, with no worker or server: tasks are stored
 * through the helper tasks, then moved back to INIT, pulled, reported and checked. Both tests
 * share the one store and its table, which is created once, so each test uses its own instance ids
 * (10, 20, 21) to keep rows apart. Every task has job id 1, name T and the body "body" plus its
 * task id, so a pull can be checked by the bodies it returns.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.domain.TaskInfo;
import com.alibaba.schedulerx.worker.master.persistence.H2MemoryPersistence;
import com.alibaba.schedulerx.worker.master.persistence.TaskPersistence;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

/**
 * The status rules of the H2 task store (TaskDao) of grid and batch jobs: stored tasks run on
 * their worker in the batch of their serial number, only running tasks go back to INIT, a pull
 * hands an INIT task out once, reported tasks leave, and an instance or batch runs while it has
 * tasks.
 */
public class TaskPersistenceRulesTest {
    /**
     * The single store from H2MemoryPersistence.getInstance; initTable has to run before any
     * create or query.
     */
    private static TaskPersistence store;

    @BeforeClass
    public static void createTable() throws Exception {
        store = H2MemoryPersistence.getInstance();
        store.initTable();
    }

    /**
     * Builds one start request per task id, all for job 1 with the given instance and serial
     * number, which is the batch.
     */
    private static List<Worker.MasterStartContainerRequest> tasks(long instanceId, long serialNum, long... taskIds) {
        List<Worker.MasterStartContainerRequest> requests = Lists.newArrayList();
        for (long taskId : taskIds) {
            requests.add(Worker.MasterStartContainerRequest.newBuilder().setJobId(1).setJobInstanceId(instanceId)
                .setTaskId(taskId).setTaskName("T").setTask(ByteString.copyFromUtf8("body" + taskId))
                .setSerialNum(serialNum).build());
        }
        return requests;
    }

    /**
     * A SUCCESS report for one task, in the form a container sends after finishing.
     */
    private static Worker.ContainerReportTaskStatusRequest report(long instanceId, long taskId) {
        return Worker.ContainerReportTaskStatusRequest.newBuilder().setJobId(1).setJobInstanceId(instanceId)
            .setTaskId(taskId).setStatus(TaskStatus.SUCCESS.getValue()).build();
    }

    @Test
    public void onlyRunningTasksOfTheLostWorkerGoBackToInitAndAPullTakesEachOnce() throws Exception {
        // Instance 10, batch 1: tasks 1 and 2 on worker lost, task 3 on alive, and task 4 stored
        // through createTask with no worker given.
        store.createTasks(tasks(10, 1, 1, 2), "lost", "127.0.0.1:1");
        store.createTasks(tasks(10, 1, 3), "alive", "127.0.0.1:2");
        store.createTask(1, 10, 4, "T", ByteString.copyFromUtf8("body4"));

        assertEquals(2, store.batchUpdateTaskStatus(10, TaskStatus.INIT, "lost", "127.0.0.1:1"));
        assertEquals(0, store.batchUpdateTaskStatus(10, TaskStatus.INIT, "lost", "127.0.0.1:1"));
        // Task 4 was never placed on alive, so updating it on behalf of that worker changes no
        // row.
        assertEquals(0, store.updateTaskStatus(10, Arrays.asList(4L), TaskStatus.INIT, "alive", "127.0.0.1:2"));

        Set<String> bodies = new HashSet<String>();
        // Pulls up to 10 tasks of instance 10; only tasks 1 and 2 come out, while task 3 and task
        // 4 stay out.
        for (TaskInfo task : store.pull(10, 10)) {
            bodies.add(new String(task.getTaskBody(), StandardCharsets.UTF_8));
        }
        assertEquals(new HashSet<String>(Arrays.asList("body1", "body2")), bodies);
        // A task that has been pulled is not handed out again, so the next pull is empty.
        assertEquals(0, store.pull(10, 10).size());
    }

    @Test
    public void anInstanceAndEachBatchRunWhileTheyHaveTasks() throws Exception {
        // Batch 1 holds tasks 1 and 2 and batch 2 holds task 3; batch 3 has no tasks, so it reads
        // as SUCCESS.
        store.createTasks(tasks(20, 1, 1, 2), "w", "127.0.0.1:1");
        store.createTasks(tasks(20, 2, 3), "w", "127.0.0.1:1");
        assertEquals(InstanceStatus.RUNNING, store.checkInstanceStatus(20L));
        assertEquals(InstanceStatus.RUNNING, store.checkInstanceStatus(20L, 1L));
        assertEquals(InstanceStatus.SUCCESS, store.checkInstanceStatus(20L, 3L));

        // Reporting both tasks of batch 1 ends that batch, while task 3 keeps the instance
        // RUNNING.
        store.updateTaskStatues(Arrays.asList(report(20, 1), report(20, 2)));
        assertEquals(InstanceStatus.SUCCESS, store.checkInstanceStatus(20L, 1L));
        assertEquals(InstanceStatus.RUNNING, store.checkInstanceStatus(20L));
        store.updateTaskStatues(Arrays.asList(report(20, 3)));
        assertEquals(InstanceStatus.SUCCESS, store.checkInstanceStatus(20L));

        store.createTasks(tasks(21, 1, 1), "w", "127.0.0.1:1");
        // After clearTasks, instance 21 has no tasks left and reads as SUCCESS.
        store.clearTasks(21);
        assertEquals(InstanceStatus.SUCCESS, store.checkInstanceStatus(21L));
    }
}
