package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.discovery.GroupManager;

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
        worker.setSTSAccessKey("sts-key");
        worker.init();
        assertTrue(SchedulerxWorker.INITED);
        assertEquals("sts-key", ConfigUtil.getWorkerConfig().getString("sts.accessKey"));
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

        // a group whose server is not found yet, ahead in the map, does not hold back the others
        Map<String, Long> groups = GroupManager.INSTANCE.getGroupId2AppGroupIdMap();
        groups.put("group-without-server", 1009L);
        List<String> order = new ArrayList<String>(groups.keySet());
        assertTrue(order.indexOf("group-without-server") < order.indexOf(StandIn.GROUP));
        long later = System.currentTimeMillis() + 5500;
        while (lastHeartbeat(StandIn.GROUP) <= later && System.currentTimeMillis() < later + 10000) {
            Thread.sleep(200);
        }
        assertTrue(lastHeartbeat(StandIn.GROUP) > later);
    }

    private static long lastHeartbeat(String groupId) {
        long last = 0;
        for (ServerStandIn.WorkerEntry entry : standIn.server.getWorkers()) {
            last = entry.group.equals(groupId) ? Math.max(last, entry.lastSeen) : last;
        }
        return last;
    }
}
