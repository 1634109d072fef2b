package com.alibaba.schedulerx.worker.master;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.SecondProgressDetail;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.scheduler.TimePlanEntry;
import com.alibaba.schedulerx.worker.master.scheduler.TimeScheduler;

/**
 * Cycles of a second-level job (time type second_delay): the end of a cycle is counted and sent to
 * the server as progress, and the same task master runs again, with a new serial number, once the
 * delay of the time expression (in seconds) has passed. A kill ends the cycles.
 */
public class SecondJobUpdateInstanceStatusHandler {

    private static final Logger LOGGER = LogFactory.getLogger(SecondJobUpdateInstanceStatusHandler.class);

    private final TaskMaster taskMaster;
    private final long delayMillis;

    /**
     * Counts the cycles; it starts with the first cycle running.
     */
    private final SecondProgressDetail progressDetail = new SecondProgressDetail();

    public SecondJobUpdateInstanceStatusHandler(TaskMaster taskMaster) {
        this.taskMaster = taskMaster;
        String timeExpression = taskMaster.getJobInstanceInfo().getTimeExpression();
        this.delayMillis = Long.parseLong(timeExpression.trim()) * 1000L;
        this.progressDetail.setRunningStartTime(System.currentTimeMillis());
        TimeScheduler.INSTANCE.init();
    }

    /**
     * Ends one cycle with its final status, and plans the next one. Runs under the task master's
     * lock.
     */
    void finishCycle(long serialNum, InstanceStatus status, String result) {
        long jobInstanceId = taskMaster.getJobInstanceInfo().getJobInstanceId();
        LOGGER.info("jobInstanceId={}, serialNum={} cycle finished, status={}, result={}", jobInstanceId, serialNum,
            status.getDescription(), result);
        if (InstanceStatus.SUCCESS.equals(status)) {
            progressDetail.getTodayProgressCounter().incrementSuccess();
        } else {
            progressDetail.getTodayProgressCounter().incrementFailed();
        }
        progressDetail.setRunningProgress(taskMaster.getJobInstanceProgress());
        try {
            Worker.WorkerReportJobInstanceProgressRequest request =
                Worker.WorkerReportJobInstanceProgressRequest.newBuilder()
                    .setJobId(taskMaster.getJobInstanceInfo().getJobId())
                    .setJobInstanceId(jobInstanceId)
                    .setProgress(JsonUtil.toJson(progressDetail))
                    .build();
            taskMaster.SERVER_DISCOVERY.getMapMasterRouter().tell(request, null);
        } catch (Throwable e) {
            LOGGER.error("report progress of jobInstanceId={} failed", jobInstanceId, e);
        }
        taskMaster.clear();
        TimeScheduler.INSTANCE.add(new TimePlanEntry(jobInstanceId, System.currentTimeMillis() + delayMillis, this));
    }

    /**
     * Starts the next cycle, unless the instance was killed or has ended meanwhile.
     */
    public void triggerNewCycle() {
        long jobInstanceId = taskMaster.getJobInstanceInfo().getJobInstanceId();
        if (taskMaster.isKilled() || taskMaster.getInstanceStatus().isFinish()
            || TaskMasterPool.INSTANCE.get(jobInstanceId) != taskMaster) {
            return;
        }
        progressDetail.getTodayProgressCounter().incrementTotal();
        progressDetail.getTodayProgressCounter().incrementRunning();
        progressDetail.setRunningStartTime(System.currentTimeMillis());
        try {
            taskMaster.submitInstance(taskMaster.getJobInstanceInfo());
        } catch (Throwable e) {
            LOGGER.error("jobInstanceId={} new cycle failed", jobInstanceId, e);
            taskMaster.updateNewInstanceStatus(taskMaster.getSerialNum(), InstanceStatus.FAILED,
                ExceptionUtil.getMessage(e));
        }
    }
}
