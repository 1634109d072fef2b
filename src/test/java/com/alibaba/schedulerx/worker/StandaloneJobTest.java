package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.protocol.Server;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * Standalone java jobs submitted from the stand-in: the demos' outcomes, a running instance that
 * refuses a second submit and ends when killed, and jobs that cannot start.
 */
public class StandaloneJobTest {
    /**
     * Package prefix of the demo processors; the submit text names a processor by its full class
     * name after class=.
     */
    private static final String DEMO = "com.alibaba.schedulerx.worker.processor.demo.";
    /**
     * Shared by all tests; created once in start, and its server is stopped in stop.
     */
    private static StandIn standIn;

    /**
     * Runs until it is killed.
     */
    public static class BlockingProcessor extends JavaProcessor {
        /**
         * Counted down when process begins, so the test knows the instance is running before it
         * checks the master or submits again.
         */
        static final CountDownLatch STARTED = new CountDownLatch(1);
        /**
         * Counted down by kill; process waits on it for at most 60 s and then returns success, so
         * a kill that never arrives still ends the job after a minute.
         */
        static final CountDownLatch KILLED = new CountDownLatch(1);

        @Override
        public ProcessResult process(JobContext context) throws Exception {
            STARTED.countDown();
            KILLED.await(60, TimeUnit.SECONDS);
            return new ProcessResult(true);
        }

        @Override
        public void kill(JobContext context) {
            // Releasing the latch lets process return, and the test awaits KILLED to prove the
            // worker called kill.
            KILLED.countDown();
        }
    }

    /**
     * Runs until it is killed; its own kill fails with an exception that has no message.
     */
    public static class KillFailsProcessor extends JavaProcessor {
        static final CountDownLatch STARTED = new CountDownLatch(1);

        @Override
        public ProcessResult process(JobContext context) throws Exception {
            STARTED.countDown();
            Thread.sleep(60000);
            return new ProcessResult(true);
        }

        @Override
        public void kill(JobContext context) {
            // Built with no message, so the container's answer cannot rely on the exception text;
            // the test expects the class name in the reply message.
            throw new NullPointerException();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        standIn.newWorker().init();
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void demoJobsEndWithTheirStatusAndResult() throws Exception {
        // All three are submitted before any wait, so they can run side by side; each awaitEnd
        // then waits up to 10 s for its own id.
        long ok = standIn.submit("class=" + DEMO + "TestSimpleJobProcessor");
        long fail = standIn.submit("class=" + DEMO + "TestSimpleJobFailProcessor");
        long thrown = standIn.submit("class=" + DEMO + "TestSimpleJobExceptionProcessor");
        assertEquals("SUCCESS", standIn.awaitEnd(ok, 10000).status);
        ServerStandIn.InstanceEntry failed = standIn.awaitEnd(fail, 10000);
        assertEquals("FAILED", failed.status);
        // A processor that returns failure ends with an empty result, while one that throws has
        // the exception text in its result.
        assertEquals("", failed.result);
        ServerStandIn.InstanceEntry exception = standIn.awaitEnd(thrown, 10000);
        assertEquals("FAILED", exception.status);
        assertTrue(exception.result, exception.result.contains("NullPointerException: TestSimpleJobExceptionProcessor"));
    }

    @Test
    public void runningInstanceRefusesASecondSubmitAndEndsFailedWhenKilled() throws Exception {
        long id = standIn.submit("class=" + BlockingProcessor.class.getName());
        assertTrue(BlockingProcessor.STARTED.await(10, TimeUnit.SECONDS));
        // While it runs, the worker holds a task master for the instance; the id serves as both
        // job id and instance id in the requests below.
        assertTrue(checkMaster(id));
        // A second submit for the same instance goes straight to the job_instance_routing actor
        // and must be refused while the first run is still going.
        Server.ServerSubmitJobInstanceResponse again = (Server.ServerSubmitJobInstanceResponse) ask(
            Server.ServerSubmitJobInstanceRequest.newBuilder().setJobId(id).setJobInstanceId(id).setExecuteMode("standalone")
                .setJobType("java").setContent("{}").setGroupId(StandIn.GROUP).build());
        assertFalse(again.getSuccess());

        standIn.server.execute("kill " + id);
        ServerStandIn.InstanceEntry killed = standIn.awaitEnd(id, 10000);
        assertEquals("FAILED", killed.status);
        assertEquals("killed from server", killed.result);
        // Proves the kill reached the processor's kill method, which the test checks only after
        // the end has already been reported.
        assertTrue(BlockingProcessor.KILLED.await(5, TimeUnit.SECONDS));
        // Polls, because the end can be reported while the master is still in the pool.
        assertTrue(masterGone(id));
        // Once the master is gone, a kill for the same instance is answered with success false.
        Server.ServerKillJobInstanceResponse killAgain = (Server.ServerKillJobInstanceResponse) ask(
            Server.ServerKillJobInstanceRequest.newBuilder().setJobId(id).setJobInstanceId(id).build());
        assertFalse(killAgain.getSuccess());
    }

    @Test
    public void containerKillThatFailsWithoutAMessageIsStillAnswered() throws Exception {
        long id = standIn.submit("class=" + KillFailsProcessor.class.getName());
        assertTrue(KillFailsProcessor.STARTED.await(10, TimeUnit.SECONDS));
        // Asks the container_routing actor directly, not through the server, so the test sees the
        // answer to the failing kill within 5 s.
        Worker.MasterKillContainerResponse response = (Worker.MasterKillContainerResponse) FutureUtils.awaitResult(
            SchedulerxWorker.actorSystem.actorSelection("/user/container_routing"),
            Worker.MasterKillContainerRequest.newBuilder().setJobId(id).setJobInstanceId(id).build(), 5);
        assertFalse(response.getSuccess());
        // The reply must still name NullPointerException, although the exception carried no
        // message.
        assertTrue(response.getMessage(), response.getMessage().contains("NullPointerException"));
        // The instance is ended through the server and must be reported FAILED.
        standIn.server.execute("kill " + id);
        assertEquals("FAILED", standIn.awaitEnd(id, 10000).status);
    }

    @Test
    public void jobsThatCannotStartEndFailed() throws Exception {
        // Neither instance can start: one names a class that does not exist, the other an unknown
        // mode; both are submitted first and awaited afterwards.
        long noClass = standIn.submit("class=com.example.NoSuchProcessor");
        long noMode = standIn.submit("mode=nosuchmode class=" + DEMO + "TestSimpleJobProcessor");
        assertEquals("FAILED", standIn.awaitEnd(noClass, 10000).status);
        ServerStandIn.InstanceEntry badMode = standIn.awaitEnd(noMode, 10000);
        assertEquals("FAILED", badMode.status);
        // The failed result names the unknown mode text.
        assertTrue(badMode.result, badMode.result.contains("nosuchmode"));
        // No master stays in the pool for an instance that never started.
        assertTrue(masterGone(noClass));
        assertTrue(masterGone(noMode));
    }

    /**
     * True while the worker still holds a task master for the instance id.
     */
    private static boolean checkMaster(long id) throws Exception {
        return ((Server.ServerCheckTaskMasterResponse) ask(
            Server.ServerCheckTaskMasterRequest.newBuilder().setJobInstanceId(id).build())).getSuccess();
    }

    /**
     * The master reports the end before it leaves the pool.
     */
    private static boolean masterGone(long id) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s, while the master is still there; the check
        // after the loop lets a master that leaves during the last sleep still count as gone.
        for (int i = 0; i < 50 && checkMaster(id); i++) {
            Thread.sleep(100);
        }
        return !checkMaster(id);
    }

    /**
     * Sends the request to the worker's job_instance_routing actor and waits up to 5 s for the
     * reply; the caller casts it to the expected response type.
     */
    private static Object ask(Object request) throws Exception {
        return FutureUtils.awaitResult(SchedulerxWorker.actorSystem.actorSelection("/user/job_instance_routing"),
            request, 5);
    }
}
