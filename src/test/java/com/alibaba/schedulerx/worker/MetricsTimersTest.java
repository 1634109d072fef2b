package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.domain.Metrics;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.batch.ContainerStatusReqHandlerPool;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;
import com.alibaba.schedulerx.worker.timer.TaskMasterUpdateWorkersTimer;
import com.alibaba.schedulerx.worker.timer.ZombieContainerCheckTimer;

/**
 * Metrics in heartbeats, and the timers: zombie containers and the masters' worker lists.
 */
public class MetricsTimersTest {
    /**
     * Options for the submitted instances; each test appends this JVM's worker id and address
     * after worker=, and then finds the instance's master and containers in this JVM's pools. The
     * tests rely on the instance still running while they inspect them.
     */
    private static final String LONG_JOB = "class=com.alibaba.schedulerx.worker.processor.demo.TestSimpleJobProcessor params=60000 worker=";
    private static StandIn standIn;
    private static String workerIdAddr;
    /**
     * Null until the update timer test starts it; stop() checks for null before killing it.
     */
    private static Process secondWorker;

    @BeforeClass
    public static void start() throws Exception {
        // The quota of 300000 over the period of 100000 gives 3, the processor count the metrics
        // test expects instead of the machine's real core count.
        File cgroup = Files.createTempDirectory("cgroup").toFile();
        write(new File(cgroup, "cpuacct.usage"), "1000000");
        write(new File(cgroup, "cpu.cfs_quota_us"), "300000");
        write(new File(cgroup, "cpu.cfs_period_us"), "100000");
        standIn = new StandIn();
        SchedulerxWorker worker = standIn.newWorker();
        worker.setEnableCgroupMetrics(true);
        // The prefix ends with a separator, as the second worker's prefix does too, so file names
        // such as cpuacct.usage follow it directly.
        worker.setCgroupPathPrefix(cgroup.getPath() + File.separator);
        worker.init();
        // The tests assume the worker is already registered, so start() fails here if no heartbeat
        // arrives within 15 seconds.
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
        workerIdAddr = SchedulerxWorker.actorSystem.name() + "@" + SchedulerxWorker.WORKER_ADDR;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (secondWorker != null) {
            secondWorker.destroyForcibly().waitFor();
        }
        standIn.server.stop();
    }

    @Test
    public void heartbeatsCarryTheMetricsOfTheWorkerAndItsCgroup() throws Exception {
        // The first heartbeat may lack metrics; this waits for one whose metrics JSON is
        // non-empty.
        ServerStandIn.WorkerEntry entry = awaitWorker(workerIdAddr, true, 15000);
        assertNotNull(entry);
        Metrics metrics = JsonUtil.fromJson(entry.metricsJson, Metrics.class);
        assertEquals(3, metrics.getCpuProcessors());
        assertTrue(metrics.getHeapMax() > 0 && metrics.getHeap1Usage() > 0 && metrics.getDiskMax() > 0);
    }

    @Test
    public void zombieCheckDestroysOnlyContainersWhoseMasterIsGone() throws Exception {
        // Two instances on the same worker; only orphan loses its master below, so kept shows that
        // the check is selective.
        long orphan = standIn.submit(LONG_JOB + workerIdAddr);
        long kept = standIn.submit(LONG_JOB + workerIdAddr);
        ContainerStatusReqHandlerPool handlers = ContainerStatusReqHandlerPool.INSTANCE;
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until both containers are registered; on timeout it just
        // falls through and the asserts decide.
        while (!(handlers.contains(orphan) && handlers.contains(kept)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Without a master in the pool, orphan's container is the one the zombie check should
        // find.
        TaskMasterPool.INSTANCE.remove(orphan);

        // The timer is run directly on this thread, so its effect can be asserted right after.
        new ZombieContainerCheckTimer().run();
        assertFalse(handlers.contains(orphan));
        assertTrue(handlers.contains(kept));
        // The container's thread is named with the instance id and must also be gone within 5
        // seconds.
        assertTrue(awaitNoThread("Schedulerx-Container-Thread-" + orphan + "-", 5000));
    }

    @Test
    public void updateTimerGivesARunningMasterTheWorkersThatJoined() throws Exception {
        long instanceId = standIn.submit(LONG_JOB + workerIdAddr);
        long end = System.currentTimeMillis() + 10000;
        while (!TaskMasterPool.INSTANCE.contains(instanceId) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        List<String> masterWorkers = TaskMasterPool.INSTANCE.get(instanceId).getJobInstanceInfo().getAllWorkers();
        // Before the second worker joins, the master knows only this JVM's worker.
        assertEquals(Collections.singletonList(workerIdAddr), masterWorkers);

        // the second worker also has cgroup metrics on where no cgroup is: it still starts
        File conf = Files.createTempDirectory("second-worker").toFile();
        // The cgroup prefix points at a directory that is never created.
        write(new File(conf, "schedulerx-worker.properties"), "worker.version=1.0.0\ncgroup.metrics.enable=true\n"
            + "cgroup.path.prefix=" + new File(conf, "no-cgroup").getPath() + "/\n");
        write(new File(conf, "agent.conf"), "domainName=" + standIn.domain() + "\ngroupId=" + StandIn.GROUP
            + "\nappKey=" + StandIn.APP_KEY + "\n");
        // Runs the worker's main class in a new JVM. The conf directory comes before this test's
        // class path, so the properties file written there is on the class path. Output and errors
        // go to worker.out.
        secondWorker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dhsf.server.ip=127.0.0.1", "-Dschedulerx.log.dir=" + conf.getPath(),
            "-cp", conf.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
            SchedulerxWorker.class.getName(), new File(conf, "agent.conf").getPath())
            .redirectErrorStream(true).redirectOutput(new File(conf, "worker.out")).start();
        // A null address matches any worker other than this JVM's; a new JVM gets up to 40 seconds
        // to send its first heartbeat.
        ServerStandIn.WorkerEntry second = awaitWorker(null, false, 40000);
        assertNotNull(second);

        // After one timer run the master's list holds both workers.
        new TaskMasterUpdateWorkersTimer().run();
        masterWorkers = TaskMasterPool.INSTANCE.get(instanceId).getJobInstanceInfo().getAllWorkers();
        assertEquals(2, masterWorkers.size());
        assertTrue(masterWorkers.contains(second.workerIdAddr));

        // a job with designated workers gets those of the console's list
        standIn.server.execute("designate " + standIn.server.getInstances().get(instanceId).jobId + " " + workerIdAddr);
        // After the designate command, the next timer run shrinks the list back to this JVM's
        // worker alone.
        new TaskMasterUpdateWorkersTimer().run();
        masterWorkers = TaskMasterPool.INSTANCE.get(instanceId).getJobInstanceInfo().getAllWorkers();
        assertEquals(Collections.singletonList(workerIdAddr), masterWorkers);
    }

    /**
     * The worker of that address (or, for null, another worker than this JVM's) once the stand-in
     * holds a heartbeat of it, with metrics if asked.
     */
    private static ServerStandIn.WorkerEntry awaitWorker(String addr, boolean withMetrics, long timeoutMillis)
        throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (ServerStandIn.WorkerEntry entry : standIn.server.getWorkers()) {
                // With addr null, the first entry whose address differs from this JVM's worker
                // matches, here the second process.
                boolean match = addr == null ? !entry.workerIdAddr.equals(workerIdAddr) : entry.workerIdAddr.equals(addr);
                // When metrics are asked for, an entry with null or empty metrics JSON is skipped
                // and polled again after 200 ms.
                if (match && (!withMetrics || (entry.metricsJson != null && !entry.metricsJson.isEmpty()))) {
                    return entry;
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * Returns true as soon as no live thread of this JVM has a name starting with the prefix,
     * polling every 100 ms, and false if one still exists at the timeout.
     */
    private static boolean awaitNoThread(String namePrefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            boolean found = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                found |= thread.getName().startsWith(namePrefix);
            }
            if (!found) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Files.write with no options creates the file or truncates an existing one.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
