package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.stub.server.TaskStore;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * The route strategy of a map job, given with the submit, on two workers: this JVM, whose shared
 * container pool has two threads and reports its load with the task statuses and whose label is
 * gray, and a worker process, the master.
 */
public class RouteStrategyJobTest {
    private static StandIn standIn;
    private static Process second;
    /**
     * The worker that is not this JVM's, found once both have registered; every test uses it as
     * the master.
     */
    private static String secondWorker;

    /**
     * The root maps ten pages of ten tasks, 300 ms apart; a task takes 200 ms.
     */
    public static class PagedTasks extends MapJobProcessor {
        @Override
        public ProcessResult process(JobContext context) throws Exception {
            // Pages are mapped 300 ms apart, so the 100 tasks reach the router over about three
            // seconds rather than all at once.
            if (isRootTask(context)) {
                for (int page = 0; page < 10; page++) {
                    List<Integer> tasks = new ArrayList<Integer>();
                    for (int i = 0; i < 10; i++) {
                        tasks.add(page * 10 + i);
                    }
                    map(tasks, "PAGE");
                    Thread.sleep(300);
                }
                return new ProcessResult(true);
            }
            Thread.sleep(200);
            return new ProcessResult(true);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        SchedulerxWorker worker = standIn.newWorker();
        // The shared pool of two threads is this worker's whole capacity, and it reports its load
        // with the task statuses.
        worker.setShareContainerPool(true);
        worker.setSharePoolSize(2);
        worker.setLabel("gray");
        worker.init();
        second = WorkerProcess.start(standIn);
        assertTrue(WorkerProcess.awaitWorkers(standIn, 2, 30000));
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 10000));
        // Any entry other than this JVM's is taken; with two workers registered, that is the
        // second process.
        for (ServerStandIn.WorkerEntry entry : standIn.server.getWorkers()) {
            if (!entry.workerIdAddr.equals(SchedulerxWorker.actorSystem.name() + "@" + SchedulerxWorker.WORKER_ADDR)) {
                secondWorker = entry.workerIdAddr;
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        second.destroy();
        standIn.server.stop();
    }

    @Test
    public void workerLoadRouteSendsMostTasksToTheLessLoadedWorker() throws Exception {
        long id = standIn.submit("mode=parallel route=worker_load worker=" + secondWorker + " class="
            + PagedTasks.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 40000);
        assertEquals("SUCCESS", instance.status);
        int onMaster = 0;
        int onLoaded = 0;
        // The task store keeps the worker id without the address, so the master is matched by the
        // part before '@'.
        String masterId = secondWorker.substring(0, secondWorker.indexOf('@'));
        for (TaskStore.Task task : standIn.server.getTaskStore().listOrCleared(id)) {
            if (!"PAGE".equals(task.name)) {
                continue;
            }
            if (masterId.equals(task.workerId)) {
                onMaster++;
            } else {
                onLoaded++;
            }
        }
        // Only PAGE tasks are counted; the root task is left out, so 10 pages of 10 must make 100.
        assertEquals(100, onMaster + onLoaded);
        // without the loads the route avoids the master and sends it at most one task
        assertTrue("master " + onMaster + ", loaded worker " + onLoaded, onMaster > onLoaded);
    }

    @Test
    public void percentRouteSendsEveryTaskToTheWorkersOfTheLabel() throws Exception {
        // routeContent sends 100 percent to the label gray, which only this JVM's worker has. So
        // all 100 PAGE tasks must run here, although the master is the other worker.
        long id = standIn.submit("mode=parallel route=percent worker=" + secondWorker
            + " routeContent='[{\"targetType\":\"label\",\"percentage\":100,\"target\":\"[\\\"gray\\\"]\"}]' class="
            + PagedTasks.class.getName());
        assertEquals("SUCCESS", standIn.awaitEnd(id, 40000).status);
        int onLabelled = 0;
        for (TaskStore.Task task : standIn.server.getTaskStore().listOrCleared(id)) {
            // A task counts when it is a PAGE task and its worker id equals this JVM's actor
            // system name.
            onLabelled += "PAGE".equals(task.name) && SchedulerxWorker.actorSystem.name().equals(task.workerId) ? 1 : 0;
        }
        assertEquals(100, onLabelled);
    }

    @Test
    public void routeTypeNamesTheRouterOfTheMaster() throws Exception {
        // The parameter-based route only has to let the job finish with SUCCESS.
        long id = standIn.submit("mode=parallel route=job_parameters params=x class=" + PagedTasks.class.getName());
        assertEquals("SUCCESS", standIn.awaitEnd(id, 30000).status);

        id = standIn.submit("mode=parallel route=9 class=" + PagedTasks.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 10000);
        assertEquals("FAILED", instance.status);
        // The failure result must name the unknown type, 9.
        assertTrue(instance.result, instance.result.contains("unknown route strategy type 9"));
    }
}
