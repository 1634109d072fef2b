package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.common.domain.SecondProgressDetail;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

/**
 * A second-level job reruns every 2 s, each cycle a new serial number reported as progress, until
 * it is killed; a stream job runs its batches to the end.
 */
public class StreamSecondJobTest {
    private static StandIn standIn;

    /**
     * Keeps the start time and serial number of every run.
     */
    public static class CycleProcessor extends JavaProcessor {
        /**
         * Each entry is {start millis, serial number}; a copy-on-write list lets the job append
         * while the test thread reads.
         */
        static final List<long[]> RUNS = new CopyOnWriteArrayList<long[]>();

        @Override
        public ProcessResult process(JobContext context) {
            RUNS.add(new long[] {System.currentTimeMillis(), context.getSerialNum()});
            return new ProcessResult(true);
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
    public void secondDelayJobRunsACycleEveryTwoSecondsUntilKilled() throws Exception {
        long id = standIn.submit("timeType=second_delay timeExpr=2 class=" + CycleProcessor.class.getName());
        ServerStandIn.InstanceEntry instance = standIn.server.getInstances().get(id);
        // Waits at most 100 times at 100 ms, about 10 s, for three cycles.
        for (int i = 0; i < 100 && CycleProcessor.RUNS.size() < 3; i++) {
            Thread.sleep(100);
        }
        // Exactly 3: with a 2 s delay the third run starts about 4 s in, which leaves margin
        // before a fourth.
        assertEquals(3, CycleProcessor.RUNS.size());
        for (int i = 1; i < 3; i++) {
            // Serial numbers go up by one per cycle, with run i having serial i + 1, so the first
            // run is 1.
            assertEquals(i + 1, CycleProcessor.RUNS.get(i)[1]);
            // At least 1900 ms between starts, which allows 100 ms of timer slack on the 2 s
            // delay.
            assertTrue(CycleProcessor.RUNS.get(i)[0] - CycleProcessor.RUNS.get(i - 1)[0] >= 1900);
        }
        // Gives the worker time to report progress for the last cycle before the JSON is read.
        Thread.sleep(500);
        SecondProgressDetail progress = JsonUtil.fromJson(instance.progress, SecondProgressDetail.class);
        assertTrue(instance.progress, progress.getTodayProgressCounter().getSuccess() >= 3);
        assertEquals("SUBMITTED", instance.status);

        standIn.server.execute("kill " + id);
        assertEquals("FAILED", standIn.awaitEnd(id, 5000).status);
        // After the kill the cycles stop, so the count taken now must not grow during the next 3
        // s, longer than one 2 s cycle.
        int runs = CycleProcessor.RUNS.size();
        Thread.sleep(3000);
        assertEquals(runs, CycleProcessor.RUNS.size());
    }

    @Test
    public void streamJobRunsItsBatchesToTheEnd() throws Exception {
        // params=3 asks the demo for three batches of records; its fourth root run maps nothing
        // and ends the stream.
        long id = standIn.submit("mode=stream params=3 class=com.alibaba.schedulerx.worker.processor.demo.TestStreamJobProcessor");
        ServerStandIn.InstanceEntry instance = standIn.awaitEnd(id, 20000);
        assertEquals("SUCCESS", instance.status);
        // Four batches: the three with records plus the empty one that ends the stream.
        assertEquals("4 batches, 0 failed tasks", instance.result);
    }
}
