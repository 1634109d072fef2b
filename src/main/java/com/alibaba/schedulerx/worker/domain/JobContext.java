/*
 * Carries everything a job processor needs about one run: ids, schedule and data times,
 * parameters, sharding fields, retry limits and counts, workflow and upstream data, and the
 * per-task results and statuses gathered for postProcess. The constructor is private, so contexts
 * are made only through JobContextBuilder: newBuilder() starts a new context, while
 * newBuilder(context) edits an existing one in place. build() attaches a log collector when the
 * worker config allows it. collectLog then forwards lines to that collector under a key made from
 * the job, instance and task ids.
 */
package com.alibaba.schedulerx.worker.domain;

import com.alibaba.schedulerx.common.domain.JobInstanceData;
import com.alibaba.schedulerx.common.domain.TaskStatus;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.IdUtil;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Only the nested builder writes the fields, except the task attempt, which the container raises
 * on each retry. Getters return the stored references, so the upstreamData list and the task
 * object are shared with whoever set them.
 */
public final class JobContext {

    private long jobId;
    private long jobInstanceId;
    private long taskId;
    private DateTime scheduleTime;
    private DateTime dataTime;
    private String jobType;
    private String instanceMasterActorPath;
    private String taskName;
    /**
     * Typed as Object, so callers must cast it back to whatever type was passed to setTask.
     */
    private Object task;
    private String groupId;
    private String content;
    private String user;
    private int maxAttempt;
    private int attempt;
    private String jobParameters;
    private String instanceParameters;
    private List<JobInstanceData> upstreamData;
    private int taskMaxAttempt;
    private int taskAttemptInterval;
    private int taskAttempt;
    private long appGroupId;
    private String executeMode;
    private long serialNum;
    private Long shardingId;
    private String shardingParameter;
    private int shardingNum;
    private Long wfInstanceId;
    private String jobName;
    private int timeType;
    private String timeExpression;
    private String namespace;
    private String xAttrs;
    private String template;
    /**
     * Filled only through the builder; null unless setTaskResults was called.
     */
    private Map<Long, String> taskResults;
    private Map<Long, TaskStatus> taskStatuses;

    /**
     * Set only inside build(); it has neither a getter nor a builder setter.
     */
    private LogCollector logCollector;

    private JobContext(){
        // A context built without setTaskId keeps task id 0, which then goes into getUniqueId and
        // every collectLog key.
        this.taskId = 0;
    }

    public long getJobId() {
        return jobId;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * Built from the three ids on every call, so a context whose ids were changed through
     * newBuilder(context) gets a different key on its next collectLog.
     */
    public String getUniqueId(){
        return IdUtil.getUniqueId(this.jobId, this.jobInstanceId, this.taskId);
    }

    public DateTime getScheduleTime() {
        return scheduleTime;
    }

    public DateTime getDataTime() {
        return dataTime;
    }

    public String getJobType() {
        return jobType;
    }

    public String getContent() {
        return content;
    }

    public String getUser() {
        return user;
    }

    public String getJobParameters() {
        return jobParameters;
    }

    public String getInstanceParameters() {
        return instanceParameters;
    }

    /**
     * Reads the same field as getInstanceMasterActorPath; the builder fills that field only
     * through setTaskMasterActorPath.
     */
    public String getTaskMasterActorPath() {
        return getInstanceMasterActorPath();
    }

    public String getInstanceMasterActorPath() {
        return instanceMasterActorPath;
    }

    public String getTaskName() {
        return taskName;
    }

    public Object getTask() {
        return task;
    }

    public int getTaskMaxAttempt(){
        return this.taskMaxAttempt;
    }

    public int getTaskAttemptInterval(){
        return this.taskAttemptInterval;
    }

    /**
     * The number of retries of this task made so far on this worker; the container raises it
     * before each retry.
     */
    public int getTaskAttempt() {
        return taskAttempt;
    }

    /**
     * Stores the value with no bounds check, so a count above getTaskMaxAttempt is kept as given.
     */
    public void setTaskAttempt(int taskAttempt) {
        this.taskAttempt = taskAttempt;
    }

    public long getAppGroupId() {
        return appGroupId;
    }

    public String getExecuteMode() {
        return executeMode;
    }

    public long getSerialNum() {
        return serialNum;
    }

    /**
     * Boxed, so it is null when the builder never set it; unboxing that null into a long throws
     * NullPointerException.
     */
    public Long getShardingId() {
        return shardingId;
    }

    public String getShardingParameter() {
        return shardingParameter;
    }

    public int getShardingNum() {
        return shardingNum;
    }

    /**
     * Null when the instance does not run in a workflow.
     */
    public Long getWfInstanceId() {
        return wfInstanceId;
    }

    public String getJobName() {
        return jobName;
    }

    public int getTimeType() {
        return timeType;
    }

    public String getTimeExpression() {
        return timeExpression;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * The job's extended attributes as a JSON string.
     */
    public String getXAttrs() {
        return xAttrs;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * The result of every task of the instance by task id, as gathered by the master for
     * postProcess.
     */
    public Map<Long, String> getTaskResults() {
        return taskResults;
    }

    /**
     * The status of every task of the instance by task id, as gathered by the master for
     * postProcess.
     */
    public Map<Long, TaskStatus> getTaskStatuses() {
        return taskStatuses;
    }

    public void collectLog(String log) {
        // collector is absent when log collection is disabled in the worker config
        if (logCollector != null) {
            // The key is computed at call time, so it uses the ids held when the line is logged,
            // not those held when the collector was attached.
            logCollector.collect(getUniqueId(), log);
        }
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Returns the list given to setUpstreamData, or null if none was set.
     */
    public List<JobInstanceData> getUpstreamData() {
        return upstreamData;
    }

    /**
     * Separate from taskMaxAttempt and taskAttempt; the builder sets each pair independently and
     * nothing here keeps them in step.
     */
    public int getMaxAttempt() {
        return maxAttempt;
    }

    public int getAttempt() {
        return attempt;
    }

    public static JobContextBuilder newBuilder() {
        return new JobContextBuilder();
    }

    /**
     * Wraps the given context instead of copying it, so every setter and the later build() change
     * that same object for all its holders.
     */
    public static JobContextBuilder newBuilder(JobContext context) {
        return new JobContextBuilder(context);
    }

    public static final class JobContextBuilder {
        /**
         * Each fresh builder owns one context; calling build() twice returns that same instance,
         * so setters called after build() still change a context already handed out.
         */
        private JobContext context = new JobContext();

        private JobContextBuilder() {
        }

        private JobContextBuilder(JobContext context) {
            this.context = context;
        }

        public JobContextBuilder setJobId(long jobId) {
            context.jobId = jobId;
            return this;
        }

        public JobContextBuilder setJobInstanceId(long jobInstanceId) {
            context.jobInstanceId = jobInstanceId;
            return this;
        }

        public JobContextBuilder setTaskId(long taskId) {
            context.taskId = taskId;
            return this;
        }

        public JobContextBuilder setScheduleTime(DateTime scheduleTime) {
            context.scheduleTime = scheduleTime;
            return this;
        }

        public JobContextBuilder setDataTime(DateTime dataTime) {
            context.dataTime = dataTime;
            return this;
        }

        public JobContextBuilder setJobType(String jobType) {
            context.jobType = jobType;
            return this;
        }

        public JobContextBuilder setContent(String content) {
            context.content = content;
            return this;
        }

        public JobContextBuilder setUser(String user) {
            context.user = user;
            return this;
        }

        public JobContextBuilder setJobParameters(String jobParameters) {
            context.jobParameters = jobParameters;
            return this;
        }

        public JobContextBuilder setInstanceParameters(String instanceParameters) {
            context.instanceParameters = instanceParameters;
            return this;
        }

        /**
         * Writes instanceMasterActorPath; no separate task-master path is stored.
         */
        public JobContextBuilder setTaskMasterActorPath(String actorPath) {
            context.instanceMasterActorPath = actorPath;
            return this;
        }

        public JobContextBuilder setTaskName(String taskName) {
            context.taskName = taskName;
            return this;
        }

        public JobContextBuilder setTask(Object task) {
            context.task = task;
            return this;
        }

        public JobContextBuilder setGroupId(String groupId) {
            context.groupId = groupId;
            return this;
        }

        /**
         * Stores the list reference as given, so the caller and every reader of the context share
         * it.
         */
        public JobContextBuilder setUpstreamData(List<JobInstanceData> upstreamData) {
            context.upstreamData = upstreamData;
            return this;
        }

        public JobContextBuilder setMaxAttempt(int maxAttempt) {
            context.maxAttempt = maxAttempt;
            return this;
        }

        public JobContextBuilder setAttempt(int attempt) {
            context.attempt = attempt;
            return this;
        }

        public JobContextBuilder setTaskMaxAttempt(int taskMaxAttempt){
            context.taskMaxAttempt = taskMaxAttempt;
            return this;
        }

        public JobContextBuilder setTaskAttemptInterval(int taskAttemptInterval){
            context.taskAttemptInterval = taskAttemptInterval;
            return this;
        }

        public JobContextBuilder setExecuteMode(String executeMode) {
            context.executeMode = executeMode;
            return this;
        }

        public JobContextBuilder setSerialNum(long serialNum) {
            context.serialNum = serialNum;
            return this;
        }

        public JobContextBuilder setShardingId(Long shardingId) {
            context.shardingId = shardingId;
            return this;
        }

        public JobContextBuilder setShardingParameter(String shardingParameter) {
            context.shardingParameter = shardingParameter;
            return this;
        }

        public JobContextBuilder setShardingNum(int shardingNum) {
            context.shardingNum = shardingNum;
            return this;
        }

        /**
         * Boxed so a null can be stored for a run with no workflow instance.
         */
        public JobContextBuilder setWfInstanceId(Long wfInstanceId) {
            context.wfInstanceId = wfInstanceId;
            return this;
        }

        public JobContextBuilder setJobName(String jobName) {
            context.jobName = jobName;
            return this;
        }

        public JobContextBuilder setTimeType(int timeType) {
            context.timeType = timeType;
            return this;
        }

        public JobContextBuilder setTimeExpression(String timeExpression) {
            context.timeExpression = timeExpression;
            return this;
        }

        public JobContextBuilder setNamespace(String namespace) {
            context.namespace = namespace;
            return this;
        }

        public JobContextBuilder setXAttrs(String xAttrs) {
            context.xAttrs = xAttrs;
            return this;
        }

        public JobContextBuilder setTemplate(String template) {
            context.template = template;
            return this;
        }

        /**
         * Stored by reference; entries the caller adds later are visible through getTaskResults.
         */
        public JobContextBuilder setTaskResults(Map<Long, String> taskResults) {
            context.taskResults = taskResults;
            return this;
        }

        public JobContextBuilder setTaskStatuses(Map<Long, TaskStatus> taskStatuses) {
            context.taskStatuses = taskStatuses;
            return this;
        }

        public JobContext build() {
            // Reads the worker config on every build, and the switch defaults to on when the key
            // is absent. When it is off, the collector is left as it was: null for a fresh
            // builder, so collectLog does nothing; unchanged for a builder made with
            // newBuilder(context).
            if (ConfigUtil.getWorkerConfig().getBoolean("log.collector.enable",
                true)) {
                // If the factory returns null, collectLog skips the line in the same way as when
                // collection is disabled.
                context.logCollector = LogCollectorFactory.get();
            }
            return context;
        }
    }
}
