package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start job: the worker finds the console, authenticates, discovers the server and
 * heartbeats; a second init adds a new group.
 */
public class WorkerStartTest {
    private static StandIn standIn;

    @BeforeClass
    public static void startServer() throws Exception {
        standIn = new StandIn();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void workerHeartbeatsAndEachLaterInitAddsAGroup() throws Exception {
        SchedulerxWorker worker = standIn.newWorker();
        worker.init();
        assertTrue(SchedulerxWorker.INITED);
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));

        worker.setGroupId("second-group");
        worker.setAppKey("second-key");
        worker.init();
        assertTrue(standIn.awaitHeartbeat("second-group", 15000));

        // a third group appends to the two already configured
        worker.setGroupId("third-group");
        worker.setAppKey("third-key");
        worker.init();
        assertTrue(standIn.awaitHeartbeat("third-group", 15000));
    }
}
