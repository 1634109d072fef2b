package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.stub.server.TaskStore;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * Map and map-reduce jobs in parallel mode on two workers (this JVM and a worker process), with
 * their tasks kept on the stand-in: pushed and pulled, a failed task retried from the server, a
 * task killed from the server.
 */
public class MapJobTest {
    private static final String MAP_REDUCE = "com.alibaba.schedulerx.worker.processor.demo.TestMapReduceJobProcessor";
    private static StandIn standIn;
    private static Process second;

    @Rule
    public TemporaryFolder markers = new TemporaryFolder();

    /**
     * The root maps the job parameters split on commas; a task "failOnce:folder" fails the first
     * time (a marker file in the folder tells it), "hang" runs until killed. A retry carries no
     * parameters: the task body holds what the task needs.
     */
    public static class MarkedTasks extends MapJobProcessor {
        /**
         * Volatile so the hang loop sees the write made by kill. Being static, one kill ends the
         * hang of every MarkedTasks in this JVM, and nothing resets it.
         */
        private static volatile boolean killed;

        @Override
        public ProcessResult process(JobContext context) throws Exception {
            if (isRootTask(context)) {
                return map(Arrays.asList(context.getJobParameters().split(",")), "MARKED");
            }
            String task = (String) context.getTask();
            if (task.startsWith("failOnce:")) {
                // The marker is named <instance id>_<task id> inside the folder given in the body.
                // On the first run createNewFile returns true, so the result is failure. On the
                // retry the file exists, so it returns false and the result is success.
                File marker = new File(task.substring("failOnce:".length()), context.getJobInstanceId() + "_" + context.getTaskId());
                return new ProcessResult(!marker.createNewFile());
            }
            // A "hang" task sleeps in 100 ms steps until killed, or for at most 600 steps (about
            // 60 s), and then succeeds. Every other body succeeds at once.
            for (int i = 0; "hang".equals(task) && !killed && i < 600; i++) {
                Thread.sleep(100);
            }
            return new ProcessResult(true);
        }

        @Override
        public void kill(JobContext context) {
            killed = true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        standIn.newWorker().init();
        second = WorkerProcess.start(standIn);
        assertTrue(WorkerProcess.awaitWorkers(standIn, 2, 30000));
    }

    @AfterClass
    public static void stop() throws Exception {
        second.destroy();
        standIn.server.stop();
    }

    @Test
    public void mapReduceJobRunsItsTasksOnBothWorkersAndReducesAllResults() throws Exception {
        long id = standIn.submit("mode=parallel class=" + MAP_REDUCE);
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 30000);
        assertEquals("SUCCESS", instance.status);
        // With no params the demo reports 100 results summing to 5050, which is 1+…+100.
        assertEquals("sum=5050 of 100 results", instance.result);
        List<TaskStore.Task> tasks = standIn.server.getTaskStore().listOrCleared(id);
        assertEquals(100, tasks.size());
        Set<String> workers = new HashSet<String>();
        for (TaskStore.Task task : tasks) {
            assertEquals(TaskStatus.SUCCESS.getValue(), task.status);
            workers.add(task.workerId);
        }
        assertEquals(2, workers.size());
    }

    @Test
    public void pulledJobEndsSuccess() throws Exception {
        long id = standIn.submit("mode=parallel params=30 xattr.taskDispatchMode=pull xattr.pageSize=5 class=" + MAP_REDUCE);
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 30000);
        assertEquals("SUCCESS", instance.status);
        assertEquals("sum=465 of 30 results", instance.result);
    }

    @Test
    public void failedTaskRetriedFromTheServerRunsAgain() throws Exception {
        // The bodies are ok, failOnce:<markers folder> and ok; only the middle one fails, and only
        // on its first run.
        long id = standIn.submit("mode=parallel params=ok,failOnce:" + markers.getRoot() + ",ok class="
            + MarkedTasks.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 20000);
        assertEquals("FAILED", instance.status);
        // One failed task out of three ends the instance FAILED with this count.
        assertEquals("1 tasks failed", instance.result);

        // retry reruns the same instance id. The marker now exists, so the middle task succeeds
        // and every stored task ends SUCCESS.
        standIn.server.execute("retry " + id);
        assertEquals("SUCCESS", standIn.awaitEnd(id, 20000).status);
        for (TaskStore.Task task : standIn.server.getTaskStore().listOrCleared(id)) {
            assertEquals(TaskStatus.SUCCESS.getValue(), task.status);
        }
    }

    @Test
    public void taskKilledFromTheServerFailsTheInstance() throws Exception {
        long id = standIn.submit("mode=parallel params=ok,hang class=" + MarkedTasks.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.server.getInstances().get(id);
        // the task may not run yet when the first kill comes
        for (int i = 0; i < 20 && instance.status.equals("SUBMITTED"); i++) {
            // Up to 20 tries one second apart; the loop stops as soon as the instance leaves
            // SUBMITTED.
            standIn.server.execute("killtask " + id + " 2");
            Thread.sleep(1000);
        }
        assertEquals("FAILED", instance.status);
        assertEquals("1 tasks failed", instance.result);
    }
}
