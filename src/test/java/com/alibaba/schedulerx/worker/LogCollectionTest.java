/*
 * Checks two log paths of the worker. At start, the cleaner deletes rolled client logs older than
 * the keep days and leaves the rest. SlsLogCollector writes a job's line to the store of the
 * configured project. Setup points the log directory at a temp folder, plants three rolled files
 * with chosen ages, sets the keep days to 5, and then starts one worker. The collector test gives
 * a local directory as endpoint and reads the store back as a file.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.worker.logcollector.SlsLogCollector;

/**
 * Job logs: the cleaner removes the old rolled client logs at start, and the log service collector
 * writes a job's lines to the store of the project.
 */
public class LogCollectionTest {
    private static StandIn standIn;
    private static File logDir;
    private static File oldRolled;
    private static File newRolled;
    private static File oldWorkerRolled;

    @BeforeClass
    public static void start() throws Exception {
        // before the first logger, so the worker logs here
        logDir = Files.createTempDirectory("client-log").toFile();
        System.setProperty("schedulerx.log.dir", logDir.getPath());
        // Ten days old is past the 5 keep days set below; the second rolled client log is dated
        // now and must survive.
        long tenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
        oldRolled = rolled("schedulerx-client.log.2020-01-01.1", tenDaysAgo);
        newRolled = rolled("schedulerx-client.log.2020-01-02.1", System.currentTimeMillis());
        // A worker log of the same old age shows that the cleaner removes only client logs.
        oldWorkerRolled = rolled("schedulerx-worker.log.2020-01-01.1", tenDaysAgo);
        // Set before init so the cleaner run at worker start already uses 5 days.
        ConfigUtil.getWorkerConfig().setProperty("log.collector.keep.days", 5);
        standIn = new StandIn();
        SchedulerxWorker worker = standIn.newWorker();
        worker.init();
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void cleanerRemovesOnlyOldRolledClientLogs() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Deletion may land after init returns, so this polls for up to 5 s before asserting.
        while (oldRolled.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertFalse(oldRolled.exists());
        assertTrue(newRolled.exists());
        assertTrue(oldWorkerRolled.exists());
        // The live client log itself must remain.
        assertTrue(new File(logDir, "schedulerx-client.log").exists());
    }

    @Test
    public void logServiceCollectorWritesTheLinesToTheStoreOfTheProject() throws Exception {
        File endpoint = Files.createTempDirectory("sls").toFile();
        // Maps the project to the same key pair set as sls.ak and sls.sk below.
        Files.write(new File(endpoint, "projects.properties").toPath(),
            Collections.singletonList("job-project=the-ak:the-sk"), StandardCharsets.UTF_8);
        Configuration conf = ConfigUtil.getWorkerConfig();
        conf.setProperty("sls.project", "job-project");
        conf.setProperty("sls.log.store", "job-store");
        conf.setProperty("sls.endpoint", endpoint.getPath());
        conf.setProperty("sls.ak", "the-ak");
        conf.setProperty("sls.sk", "the-sk");
        new SlsLogCollector().collect("7_8_0", "sent-with-the-key");

        // The store is read back as <project>/<store>.log under the endpoint. The topic is the
        // task key 7_8_0 and the message is the collected text.
        File store = new File(endpoint, "job-project/job-store.log");
        assertTrue(awaitLine(store, "\"topic\":\"7_8_0\"", 5000));
        assertTrue(awaitLine(store, "\"message\":\"sent-with-the-key\"", 5000));
    }

    private static File rolled(String name, long lastModified) throws Exception {
        File file = new File(logDir, name);
        Files.write(file.toPath(), Collections.singletonList("rolled"), StandardCharsets.UTF_8);
        // setLastModified returns false when it cannot set the time; asserting it keeps a wrong
        // file age from passing unnoticed.
        assertTrue(file.setLastModified(lastModified));
        return file;
    }

    private static boolean awaitLine(File file, String part, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        // do-while checks the file at least once, even when the timeout is zero.
        do {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(part)) {
                return true;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }
}
