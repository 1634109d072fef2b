/*
 * Periodically refreshes the worker list held by each running task master's job instance. A pass
 * groups every task master's JobInstanceInfo by job id and the job ids by app group. It then asks
 * the console which jobs in each group have designated workers. It fetches one worker set per app
 * group for the other jobs and one per job for designated jobs, and writes that set into each
 * instance whose current list differs. The static errorCount is shared by run and getAllWorkers:
 * it decides whether failures are logged as short warnings or full errors, and it resets only
 * after a pass with no new failure.
 */
package com.alibaba.schedulerx.worker.timer;

import com.alibaba.schedulerx.common.domain.JobInstanceInfo;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.UnirestUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.master.TaskMaster;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskMasterUpdateWorkersTimer extends AbstractTimerTask {

    private TaskMasterPool masterPool = TaskMasterPool.INSTANCE;
    protected static final Logger LOGGER = LogFactory.getLogger(TaskMasterUpdateWorkersTimer.class);

    /**
     * Static, so the count survives between timer ticks; both run and getAllWorkers increment it.
     */
    private static int errorCount = 0;

    @Override
    public String getName() {
        return "TaskMasterUpdateWorkersTimer";
    }

    @Override
    public long getInitialDelay() {
        return 60;
    }

    @Override
    public long getPeriod() {
        return 60;
    }

    @Override
    public void run() {
        // Snapshot checked at the end: a failed getAllWorkers call during this pass raises
        // errorCount, which keeps the counter from being reset.
        int errorCountBefore = errorCount;
        try {
            Collection<TaskMaster> allTaskMaster = masterPool.getAllTaskMaster();
            // With no running task master there is nothing to refresh, and the error counter is
            // left as it is.
            if (CollectionUtils.isEmpty(allTaskMaster)) {
                return;
            }
            Map<Long, List<JobInstanceInfo>> jobInstanceMap = Maps.newHashMap();
            Map<Long, List<Long>> appGroupJob = Maps.newHashMap();
            // A job with several running instances adds several JobInstanceInfo entries under its
            // id and repeats the id in its group's list, e.g. two instances of job 7 in group 3
            // give {7:[i1,i2]} and {3:[7,7]}.
            for (TaskMaster taskMaster : allTaskMaster) {
                Long jobId = taskMaster.getJobInstanceInfo().getJobId();
                List<JobInstanceInfo> list = jobInstanceMap.get(jobId);
                if (list == null) {
                    list = Lists.newArrayList();
                    jobInstanceMap.put(jobId, list);
                }
                list.add(taskMaster.getJobInstanceInfo());

                Long appGroupId = taskMaster.getJobInstanceInfo().getAppGroupId();
                List<Long> agList = appGroupJob.get(appGroupId);
                if (agList == null) {
                    agList = Lists.newArrayList();
                    appGroupJob.put(appGroupId, agList);
                }
                agList.add(jobId);
            }

            //grep hasDesignatedGroup jobs
            Map<Long, List<Long>> hasNotDesignatedAppGroupJob = Maps.newHashMap();
            List<Long> hasDesignatedJobIds = Lists.newArrayList();
            for (Map.Entry<Long, List<Long>> entry : appGroupJob.entrySet()) {
                // One console call per app group returns the subset of these job ids that have
                // designated workers; a failure here aborts the whole pass into the catch below.
                Set<Long> ids = grepHasDesignateJobIds(entry.getKey(), entry.getValue());
                if (CollectionUtils.isNotEmpty(ids)) {
                    Set<Long> idSet = new HashSet<>(ids.size());
                    // Each element goes through Number.longValue so the set holds Long values that
                    // compare equal to the Long job ids in removeAll.
                    for(Number n: ids){
                        idSet.add(n.longValue());
                    }
                    hasDesignatedJobIds.addAll(idSet);
                    // ListUtils.removeAll returns a new list without the designated ids, e.g.
                    // [7,8,9] minus {8} gives [7,9]; the group's own list is not changed.
                    hasNotDesignatedAppGroupJob.put(entry.getKey(), (List<Long>) ListUtils.removeAll(entry.getValue(), idSet));
                } else {
                    hasNotDesignatedAppGroupJob.put(entry.getKey(), entry.getValue());
                }
            }

            //update hasNotDesignated jobs as appGroup
            if (MapUtils.isNotEmpty(hasNotDesignatedAppGroupJob)) {
                for (Map.Entry<Long, List<Long>> entry : hasNotDesignatedAppGroupJob.entrySet()) {
                    // One fetch per app group, passing -1 as the job id, is shared by every
                    // non-designated job in that group.
                    Set<String> allWorkers = getAllWorkers(entry.getKey(), -1L);
                    for (Long jobId : entry.getValue()) {
                        // A repeated job id makes updateWorkers visit the same instances again,
                        // and the equality check there turns that second visit into a no-op.
                        updateWorkers(allWorkers, jobInstanceMap.get(jobId));
                    }
                }
            }

            //update hasDesignated jobs by job
            for (Long jobId : hasDesignatedJobIds) {
                // The app group is read from the job's first instance, and designated jobs get
                // their own worker query with their real job id.
                Long appGroupId = jobInstanceMap.get(jobId).get(0).getAppGroupId();
                Set<String> allWorkers = getAllWorkers(appGroupId, jobId);
                updateWorkers(allWorkers, jobInstanceMap.get(jobId));
            }

            // Only a pass without any new failure clears the counter, so the escalation below
            // tracks consecutive failing passes.
            if (errorCount == errorCountBefore) {
                errorCount = 0;
            }
        } catch (Exception ex) {
            // The first ten failures (counter values 0 to 9) log only the message; from the
            // eleventh on, the full stack trace is logged as an error.
            if (errorCount++ < 10) {
                LOGGER.warn("can not update master workers. {}", ex.getMessage());
            } else {
                LOGGER.error("update master workers error.", ex);
            }
        }
    }

    private Set<Long> grepHasDesignateJobIds(Long appGroupId, List<Long> jobIds) throws Exception {
        // The placeholders are filled with the configured domainName, the app group id and the job
        // ids joined by commas, such as 7,9.
        String url = "http://{0}/app/grepHasDesignateJobIds.json?appGroupId={1}&jobIds={2}";
        return UnirestUtil.getSetData(url, ConfigUtil.getWorkerConfig().getString("domainName"), appGroupId,
            StringUtils.join(jobIds, ","));
    }

    private void updateWorkers(Set<String> allWorkers, List<JobInstanceInfo> instanceInfos) {

        // An empty or null set, including the null that getAllWorkers returns on failure, leaves
        // every instance's worker list untouched.
        if (CollectionUtils.isEmpty(allWorkers)) {
            return;
        }

        for (JobInstanceInfo instanceInfo : instanceInfos) {

            // Same size plus containsAll counts as the same workers regardless of order, so
            // unchanged instances are neither rewritten nor logged.
            if (instanceInfo.getAllWorkers().size() == allWorkers.size() && instanceInfo.getAllWorkers().containsAll(allWorkers)) {
                continue;
            }

            // A new copy-on-write list replaces the old one rather than the old list being edited
            // in place.
            instanceInfo.setAllWorkers(Lists.<String>newCopyOnWriteArrayList(allWorkers));

            LOGGER.info("update appGroupId={} instanceId={} workers.",
                    instanceInfo.getAppGroupId(), instanceInfo.getJobInstanceId());
        }

    }

    private Set<String> getAllWorkers(Long appGroupId, Long jobId) throws Exception {
        String url = "http://{0}/app/getAllUsefulWorkerList.json?appGroupId={1}&jobId={2}";
        try {
            // Failures are counted and logged here instead of thrown, so one group's failed query
            // does not stop the other groups in the same pass; the caller then sees null.
            return UnirestUtil.getSetData(url, ConfigUtil.getWorkerConfig().getString("domainName"), appGroupId, jobId);
        } catch (Exception ex) {
            if (errorCount++ < 10) {
                LOGGER.warn("getAllWorkers failed. {}", ex.getMessage());
            } else {
                LOGGER.error("getAllWorkers failed.", ex);
            }
        }
        return null;
    }
}
