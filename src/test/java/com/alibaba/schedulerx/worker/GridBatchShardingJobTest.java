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

import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.google.common.collect.Lists;

/**
 * Grid and batch jobs (tasks kept on the master worker: in memory, in the H2 file) and sharding
 * jobs, on two workers (this JVM and a worker process). Tasks leave a file named after them in the
 * folder of the instance parameters.
 */
public class GridBatchShardingJobTest {
    private static StandIn standIn;
    private static Process second;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The root maps as many tasks as the job parameters say; each writes "taskId@worker".
     */
    public static class FileTasks extends MapJobProcessor {
        @Override
        public ProcessResult process(JobContext context) throws Exception {
            if (isRootTask(context)) {
                List<Integer> tasks = Lists.newArrayList();
                // The job parameters are parsed on each pass of the loop, so a non-numeric value
                // throws and fails the root task. The value "1000" maps the bodies 0 to 999.
                for (int i = 0; i < Integer.parseInt(context.getJobParameters()); i++) {
                    tasks.add(i);
                }
                return map(tasks, "FILE");
            }
            // createNewFile returns false when the file already exists, so a second run of the
            // same task id on the same worker reports failure. The part of the name after '@' is
            // the worker that ran the task.
            return new ProcessResult(new File(context.getInstanceParameters(),
                context.getTaskId() + "@" + SchedulerxWorker.WORKER_ADDR).createNewFile());
        }
    }

    /**
     * Writes "shardingId=parameter of shardingNum"; a shard run twice fails.
     */
    public static class ShardFiles extends JavaProcessor {
        @Override
        public ProcessResult process(JobContext context) throws Exception {
            // The name holds the shard id, its parameter and the shard count, for example "1=b of
            // 3". A repeat run of that shard finds the file, so createNewFile returns false and
            // the shard fails.
            return new ProcessResult(new File(context.getInstanceParameters(), context.getShardingId() + "="
                + context.getShardingParameter() + " of " + context.getShardingNum()).createNewFile());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        standIn.newWorker().init();
        second = WorkerProcess.start(standIn);
        // Every test needs both workers, so setup fails if the second has not joined within 30 s.
        assertTrue(WorkerProcess.awaitWorkers(standIn, 2, 30000));
    }

    @AfterClass
    public static void stop() throws Exception {
        second.destroy();
        standIn.server.stop();
    }

    private Set<String> files() {
        // JUnit makes the rule's folder fresh for each test, so files from one test never show up
        // in another.
        return new HashSet<String>(Arrays.asList(folder.getRoot().list()));
    }

    @Test
    public void gridJobRunsItsTasksOnBothWorkers() throws Exception {
        long id = standIn.submit("mode=grid params=1000 instParams=" + folder.getRoot() + " class=" + FileTasks.class.getName());
        assertEquals("SUCCESS", standIn.awaitEnd(id, 60000).status);
        Set<String> workers = new HashSet<String>();
        // Each name is taskId@worker, so the set of suffixes after '@' is the set of distinct
        // workers that ran tasks.
        for (String file : files()) {
            workers.add(file.substring(file.indexOf('@') + 1));
        }
        // 1000 distinct files means every mapped task wrote its file once. Two worker names means
        // the grid spread its tasks over both workers.
        assertEquals(1000, files().size());
        assertEquals(2, workers.size());
    }

    @Test
    public void batchJobKeepsItsTasksInTheH2File() throws Exception {
        File h2 = new File(System.getProperty("user.home"), ".h2/schedulerx2.mv.db");
        // lastModified is 0 when the file does not exist yet, so a first creation also counts as a
        // change.
        long before = h2.lastModified();
        long id = standIn.submit("mode=batch worker=" + SchedulerxWorker.WORKER_ADDR
            + " params=75 class=com.alibaba.schedulerx.worker.processor.demo.TestGridJobProcessor");
        assertEquals("SUCCESS", standIn.awaitEnd(id, 60000).status);
        // Polls in 100 ms steps, up to 50 × 100 ms = 5 s, for the H2 file's write time to move
        // past its value from before the submission.
        for (int i = 0; i < 50 && h2.lastModified() <= before; i++) {
            Thread.sleep(100);
        }
        assertTrue(h2.lastModified() > before);
    }

    @Test
    public void shardingJobRunsEachShardOnceWithItsParameter() throws Exception {
        long id = standIn.submit("mode=sharding params=0=a,1=b,2=c instParams=" + folder.getRoot() + " class="
            + ShardFiles.class.getName());
        assertEquals("SUCCESS", standIn.awaitEnd(id, 20000).status);
        // Set equality shows that each of the three shards from "0=a,1=b,2=c" ran once, with its
        // own parameter and the count 3.
        assertEquals(new HashSet<String>(Arrays.asList("0=a of 3", "1=b of 3", "2=c of 3")), files());

        // The entries "a" and "b" lack the id= form, so the whole instance fails and its result
        // names the entry 'a'.
        ServerStandIn.InstanceEntry bad = standIn.awaitEnd(standIn.submit("mode=sharding params=a,b class="
            + ShardFiles.class.getName()), 10000);
        assertEquals("FAILED", bad.status);
        assertTrue(bad.result, bad.result.contains("'a' is not of the form id=parameter"));
    }
}
