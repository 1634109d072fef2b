/*
 * Drives a GridTaskMaster directly, with dispatch turned off and the reported instance status
 * captured, by feeding it task status reports as workers would. The test maps three bodies, then
 * sends repeated reports and reports tagged with another run. It checks that the run ends only
 * after its last task, FAILED with one failed task counted.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.master.GridTaskMaster;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;

/**
 * How a map master counts the task statuses of a run: each task once per status change, only
 * reports of the current run, the run's end only when every task ended. The master dispatches
 * nothing here; the reports stand for the workers'.
 */
public class MapTaskMasterCountingTest {

    /**
     * A grid master (tasks in memory) that keeps its tasks and its reported instance status.
     */
    static class QuietMaster extends GridTaskMaster {
        /**
         * Stays null until the master reports the instance's end, so it tells the test whether the
         * run has ended.
         */
        volatile InstanceStatus reported;
        volatile String result;

        QuietMaster(long instanceId) throws Exception {
            super(JobInstanceInfo.newBuilder().setJobId(instanceId).setJobInstanceId(instanceId).setJobType("shell")
                .setExecuteMode("grid").setGroupId(StandIn.GROUP).setTimeType(TimeType.API.getValue())
                .setAllWorkers(Lists.<String>newArrayList()).build(), null);
            init();
        }

        @Override
        protected void dispatchTasks(List<Worker.MasterStartContainerRequest> requests) {
        }

        @Override
        protected void reportInstanceStatus(InstanceStatus status, String result) {
            this.reported = status;
            this.result = result;
        }

        /**
         * Builds one worker's status report for a task, tagged with a run's serial number; a
         * report with a different serial number belongs to another run.
         */
        void report(long taskId, TaskStatus status, long serialNum) {
            updateTaskStatus(Worker.ContainerReportTaskStatusRequest.newBuilder().setJobId(jobInstanceInfo.getJobId())
                .setJobInstanceId(jobInstanceInfo.getJobInstanceId()).setTaskId(taskId).setStatus(status.getValue())
                .setWorkerId("w").setWorkerAddr("127.0.0.1:1").setSerialNum(serialNum).build());
        }
    }

    private static List<ByteString> bodies(int count) {
        List<ByteString> bodies = Lists.newArrayList();
        for (int i = 0; i < count; i++) {
            bodies.add(ByteString.copyFromUtf8("task" + i));
        }
        return bodies;
    }

    @Test
    public void eachTaskCountsOncePerRunAndTheRunEndsWithItsLastTask() throws Exception {
        QuietMaster master = new QuietMaster(9001);
        master.map(bodies(3), "T");
        // The serial number of the current run, which a report must carry to count.
        long run = master.getSerialNum();
        // Task 0 reports RUNNING, then FAILED twice, then SUCCESS; the repeated FAILED must count
        // once.
        for (TaskStatus status : Arrays.asList(TaskStatus.RUNNING, TaskStatus.FAILED, TaskStatus.FAILED, TaskStatus.SUCCESS)) {
            master.report(0, status, run);
        }
        // This report carries the next serial number, so it belongs to another run and is ignored;
        // task 1 stays open.
        master.report(1, TaskStatus.SUCCESS, run + 1);
        master.report(1, TaskStatus.RUNNING, run);
        // Tasks 1 and 2 have not ended in this run, so nothing has been reported yet.
        assertNull(master.reported);

        master.report(1, TaskStatus.SUCCESS, run);
        assertNull(master.reported);
        // Task 2 is the last to end, and only now does the master report the run's end.
        master.report(2, TaskStatus.SUCCESS, run);
        assertEquals(InstanceStatus.FAILED, master.reported);
        // One failed task although task 0 reported FAILED twice and last reported SUCCESS.
        assertEquals("1 tasks failed", master.result);
    }
}
