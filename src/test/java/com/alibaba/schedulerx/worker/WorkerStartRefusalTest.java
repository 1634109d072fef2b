package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.commons.configuration.Configuration;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.worker.exception.AuthenticateException;
import com.alibaba.schedulerx.worker.exception.DomainNotFoundException;

/**
 * The starts that must not go through, and block.app.start that lets the program go on.
 */
public class WorkerStartRefusalTest {
    private static StandIn standIn;

    @BeforeClass
    public static void startServer() throws Exception {
        standIn = new StandIn();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        standIn.server.stop();
    }

    @Before
    public void resetConfig() {
        Configuration conf = ConfigUtil.getWorkerConfig();
        // Keys that the tests set or clear; clearing them keeps one test's setting out of the
        // next.
        for (String key : new String[] {"domainName", "block.app.start", "enable.units", "machine.info.domain"}) {
            conf.clearProperty(key);
        }
    }

    @Test
    public void wrongAppKeyIsRefusedWithTheConsoleMessage() throws Exception {
        SchedulerxWorker worker = standIn.newWorker();
        worker.setAppKey("not-the-key");
        try {
            worker.init();
            fail();
        } catch (AuthenticateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("wrong appKey for group " + StandIn.GROUP));
        }
        // A refused start leaves the worker uninitialised.
        assertFalse(SchedulerxWorker.INITED);
    }

    @Test
    public void blankDomainStopsTheStart() throws Exception {
        SchedulerxWorker worker = standIn.newWorker();
        // Cleared after newWorker, so init finds no domainName at all.
        ConfigUtil.getWorkerConfig().clearProperty("domainName");
        try {
            worker.init();
            fail();
        } catch (DomainNotFoundException e) {
            assertEquals("Not found domainName.", e.getMessage());
        }
    }

    @Test
    public void blockAppStartFalseLetsTheProgramGoOn() throws Exception {
        SchedulerxWorker worker = standIn.newWorker();
        worker.setAppKey("not-the-key");
        // With blocking off, the same wrong key makes init return without throwing, and the worker
        // still does not start.
        worker.setBlockAppStart(false);
        worker.init();
        assertFalse(SchedulerxWorker.INITED);
    }

    @Test
    public void workerOfAnotherUnitDoesNotStart() throws Exception {
        SchedulerxWorker worker = standIn.newWorker();
        ConfigUtil.getWorkerConfig().setProperty("machine.info.domain", standIn.domain());
        worker.setEnableUnits("unit-b");
        worker.init();
        assertFalse(SchedulerxWorker.INITED);
        assertNull(SchedulerxWorker.actorSystem);
    }
}
