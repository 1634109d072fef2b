/*
 * Runs broadcast instances on two workers: the worker start creates in this JVM, and a second one
 * in a separate process from WorkerProcess. AddressProcessor answers each worker's WORKER_ADDR, so
 * postProcess's result shows which workers ran, and the job parameter selects a failing preProcess
 * or a 60 s sleep on the non-master worker. NAME_ASCENDING runs a_, b_ and c_ in that order,
 * because c_ destroys the second process and nothing starts it again.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * Broadcast jobs on two workers (this JVM, the master, and a worker process): every worker runs
 * the task, postProcess sees every result; a failing preProcess and a worker lost mid-run end
 * the instance FAILED. The lost worker goes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BroadcastJobTest {
    private static StandIn standIn;
    /**
     * Destroyed in c_ and again in stop; destroying a process that has already ended has no
     * further effect.
     */
    private static Process second;

    /**
     * Each task answers the address of its worker; the job parameter "hang" keeps the tasks of
     * workers other than the master running, "failPre" fails preProcess.
     */
    public static class AddressProcessor extends JavaProcessor {
        @Override
        public void preProcess(JobContext context) {
            if ("failPre".equals(context.getJobParameters())) {
                throw new IllegalStateException("preProcess refused");
            }
        }

        @Override
        public ProcessResult process(JobContext context) throws Exception {
            // Only a task whose worker address is not in the instance master's actor path sleeps.
            // The master's task ends at once, while the other worker's task is still running when
            // c_ destroys its process.
            if ("hang".equals(context.getJobParameters())
                && !context.getInstanceMasterActorPath().contains(SchedulerxWorker.WORKER_ADDR)) {
                Thread.sleep(60000);
            }
            return new ProcessResult(true, SchedulerxWorker.WORKER_ADDR);
        }

        @Override
        public ProcessResult postProcess(JobContext context) {
            StringBuilder seen = new StringBuilder();
            // The TreeMap orders the results by task id, giving entries of the form address=status
            // separated by spaces; a task with no status entry prints null.
            for (Map.Entry<Long, String> result : new TreeMap<Long, String>(context.getTaskResults()).entrySet()) {
                TaskStatus status = context.getTaskStatuses().get(result.getKey());
                seen.append(result.getValue()).append('=').append(status).append(' ');
            }
            return new ProcessResult(true, seen.toString().trim());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        standIn.newWorker().init();
        second = WorkerProcess.start(standIn);
        // Up to 30 s for both workers to register before the first broadcast, which is expected to
        // reach exactly 2 workers.
        assertTrue(WorkerProcess.awaitWorkers(standIn, 2, 30000));
    }

    @AfterClass
    public static void stop() throws Exception {
        second.destroy();
        standIn.server.stop();
    }

    @Test
    public void a_runsOnEveryWorkerAndPostProcessSeesEachResult() throws Exception {
        // worker= names this JVM's worker address for the instance.
        long id = standIn.submit("mode=broadcast worker=" + SchedulerxWorker.WORKER_ADDR
            + " class=" + AddressProcessor.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 20000);
        assertEquals("SUCCESS", instance.status);
        assertEquals(2, instance.workers.size());
        for (String worker : instance.workers) {
            // The part of each worker entry after '@' is the address that the processor returned,
            // so every worker must appear in the postProcess result followed by =SUCCESS.
            assertTrue(instance.result, instance.result.contains(worker.substring(worker.indexOf('@') + 1) + "=SUCCESS"));
        }
    }

    @Test
    public void b_failingPreProcessEndsTheInstanceFailed() throws Exception {
        long id = standIn.submit("mode=broadcast worker=" + SchedulerxWorker.WORKER_ADDR + " params=failPre class="
            + AddressProcessor.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 10000);
        assertEquals("FAILED", instance.status);
        // The exception message from preProcess reaches the instance result.
        assertTrue(instance.result, instance.result.contains("preProcess refused"));
    }

    @Test
    public void c_workerLostMidRunFailsItsTaskAndTheInstance() throws Exception {
        long id = standIn.submit("mode=broadcast worker=" + SchedulerxWorker.WORKER_ADDR + " params=hang class="
            + AddressProcessor.class.getName());
        // Two seconds for both tasks to start, so the second worker's task is asleep when its
        // process is destroyed.
        Thread.sleep(2000);
        second.destroy();
        // Waits for the process to actually exit, so the instance has to end through a lost worker
        // and not through the sleep.
        assertTrue(second.waitFor(10, TimeUnit.SECONDS));
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 30000);
        // the task of this worker succeeded: only the lost worker's task can fail the instance
        assertEquals("FAILED", instance.status);
    }
}
