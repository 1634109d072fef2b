/*
 * Holds everything known about one run of a job (ids, schedule and data times, job type and mode,
 * content, parameters, workers, retry counters, upstream results and routing) as a plain carrier
 * filled in by its nested builder. Callers get a builder from newBuilder(), chain setters that
 * each write straight into one JobInstanceInfo and return the builder, then call build() to get
 * that same object. The newBuilder(existing) variant lets code amend an instance it already holds
 * instead of copying it. Apart from setAllWorkers and the two factories, the outer class offers
 * only getters and toString.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Built only through JobInstanceInfoBuilder, since the constructor is private. It is not
 * immutable: setAllWorkers and any builder still holding the instance change it in place. There is
 * no equals or hashCode, so instances compare by identity.
 */
public final class JobInstanceInfo {
    /**
     * Numeric and boolean fields keep Java's 0 or false until a builder setter runs, so an id that
     * was never set cannot be told apart from one set to zero.
     */
    private long jobId;
    private long jobInstanceId;
    private int regionId;
    private long appGroupId;
    private String groupId;
    /**
     * Joda DateTime values are immutable, so keeping the caller's reference does not let the
     * caller change these times later.
     */
    private DateTime scheduleTime;
    private DateTime dataTime;
    private String jobType;
    private String executeMode;
    private String content;
    private String user;
    private String jobName;
    private int timeType;
    private String timeExpression;
    private String namespace;
    private String template;
    /**
     * parameters and instanceParameters start as "", every other String field starts as null; a
     * setter passing null replaces the default.
     */
    private String parameters = "";
    private String xattrs;
    /**
     * Starts as null: getAllWorkers returns null until either setAllWorkers is called, so code
     * that iterates it must check first.
     */
    private List<String> allWorkers;
    private int jobConcurrency;
    private int maxAttempt;
    private int attempt;
    private String instanceParameters = "";
    private boolean isRetry;
    /**
     * Also null until setUpstreamData is called.
     */
    private List<JobInstanceData> upstreamData;
    private RouteStrategyInfo routeStrategyInfo;
    /**
     * The workers of each target of the job's percent route strategy, by target.
     */
    private Map<String, List<String>> targetWorkerAddrsMap = Collections.emptyMap();

    /**
     * Only the builder's no-argument constructor calls this, so each new instance starts with the
     * field initializers above.
     */
    private JobInstanceInfo() {
    }

    public long getJobId() {
        return jobId;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public int getRegionId() {
        return regionId;
    }

    public long getAppGroupId() {
        return appGroupId;
    }

    public String getGroupId() {
        return groupId;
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

    public String getExecuteMode() {
        return executeMode;
    }

    public String getContent() {
        return content;
    }

    public String getUser() {
        return user;
    }

    public String getJobName() {
        return jobName;
    }

    public String getParameters() {
        return parameters;
    }

    public String getXattrs() {
        return xattrs;
    }

    public List<String> getAllWorkers() {
        return allWorkers;
    }

    /**
     * Replaces the list on an already built instance; the list is stored as passed, not copied.
     */
    public void setAllWorkers(List<String> allWorkers){
        this.allWorkers = allWorkers;
    }

	public int getJobConcurrency() {
        return jobConcurrency;
    }

    public int getMaxAttempt() {
        return maxAttempt;
    }

    public int getAttempt() {
        return attempt;
    }

    public boolean isRetry() {
        return isRetry;
    }

    public String getInstanceParameters() {
        return instanceParameters;
    }

    public List<JobInstanceData> getUpstreamData() {
        return upstreamData;
    }

    public RouteStrategyInfo getRouteStrategyInfo() {
        return routeStrategyInfo;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * The default Collections.emptyMap() is immutable, so putting entries into the returned map
     * throws UnsupportedOperationException unless a caller-supplied map replaced it; after
     * setTargetWorkerAddrsMap(null) this returns null rather than the empty default.
     */
    public Map<String, List<String>> getTargetWorkerAddrsMap() {
        return targetWorkerAddrsMap;
    }

    public int getTimeType() {
        return timeType;
    }

    public String getTimeExpression() {
        return timeExpression;
    }

    /**
     * jobName, namespace, template, routeStrategyInfo and targetWorkerAddrsMap do not appear in
     * this text, so a logged instance does not show them.
     */
    @Override
    public String toString() {
        // Prints content, parameters and xattrs in full, so the output can be long.
        return "JobInstanceInfo [jobId=" + jobId + ", jobInstanceId=" + jobInstanceId + ", regionId=" + regionId
            + ", appGroupId=" + appGroupId + ", groupId=" + groupId + ", scheduleTime=" + scheduleTime + ", dataTime="
            + dataTime + ", jobType=" + jobType + ", executeMode=" + executeMode + ", content=" + content + ", user="
            + user + ", timeType=" + timeType + ", timeExpression=" + timeExpression + ", parameters=" + parameters
            + ", xattrs=" + xattrs + ", allWorkers=" + allWorkers + ", jobConcurrency=" + jobConcurrency
            + ", maxAttempt=" + maxAttempt + ", attempt=" + attempt
            + ", instanceParameters=" + instanceParameters + ", isRetry=" + isRetry
            + ", upstreamData=" + upstreamData + "]";
    }

    /**
     * Starts from a fresh instance carrying the field defaults.
     */
    public static JobInstanceInfoBuilder newBuilder() {
        return new JobInstanceInfoBuilder();
    }

    /**
     * The builder edits the given instance itself, not a copy: every setter changes the object the
     * caller already holds.
     */
    public static JobInstanceInfoBuilder newBuilder(JobInstanceInfo jobInstanceInfo) {
        return new JobInstanceInfoBuilder(jobInstanceInfo);
    }

    /**
     * Checks nothing: setters may run in any order and any number of times, and the last write
     * wins, so setJobId(5).setJobId(7) leaves jobId at 7. Unset fields keep their defaults in what
     * build() returns.
     */
    public static final class JobInstanceInfoBuilder {
        /**
         * The single instance every setter writes to and build() returns.
         */
        private JobInstanceInfo jobInstanceInfo;

        private JobInstanceInfoBuilder() {
            jobInstanceInfo = new JobInstanceInfo();
        }

        /**
         * The argument is not checked; passing null makes every setter throw NullPointerException
         * and makes build() return null.
         */
        private JobInstanceInfoBuilder(JobInstanceInfo jobInstanceInfo) {
            this.jobInstanceInfo = jobInstanceInfo;
        }

        public JobInstanceInfoBuilder setJobId(long jobId) {
            this.jobInstanceInfo.jobId = jobId;
            return this;
        }

        public JobInstanceInfoBuilder setJobInstanceId(long jobInstanceId) {
            this.jobInstanceInfo.jobInstanceId = jobInstanceId;
            return this;
        }

        public JobInstanceInfoBuilder setRegionId(int regionId) {
            this.jobInstanceInfo.regionId = regionId;
            return this;
        }

        public JobInstanceInfoBuilder setAppGroupId(long appGroupId) {
            this.jobInstanceInfo.appGroupId = appGroupId;
            return this;
        }

        /**
         * Like every String setter here, null is stored as given.
         */
        public JobInstanceInfoBuilder setGroupId(String groupId) {
            this.jobInstanceInfo.groupId = groupId;
            return this;
        }

        public JobInstanceInfoBuilder setScheduleTime(DateTime scheduleTime) {
            this.jobInstanceInfo.scheduleTime = scheduleTime;
            return this;
        }

        public JobInstanceInfoBuilder setDataTime(DateTime dataTime) {
            this.jobInstanceInfo.dataTime = dataTime;
            return this;
        }

        public JobInstanceInfoBuilder setJobType(String jobType) {
            this.jobInstanceInfo.jobType = jobType;
            return this;
        }

        public JobInstanceInfoBuilder setExecuteMode(String executeMode) {
            this.jobInstanceInfo.executeMode = executeMode;
            return this;
        }

        public JobInstanceInfoBuilder setContent(String content) {
            this.jobInstanceInfo.content = content;
            return this;
        }

        public JobInstanceInfoBuilder setUser(String user) {
            this.jobInstanceInfo.user = user;
            return this;
        }

        public JobInstanceInfoBuilder setJobName(String jobName) {
            this.jobInstanceInfo.jobName = jobName;
            return this;
        }

        public JobInstanceInfoBuilder setXattrs(String xattrs) {
            this.jobInstanceInfo.xattrs = xattrs;
            return this;
        }

        /**
         * Called with null, this replaces the "" default, so getParameters then returns null.
         */
        public JobInstanceInfoBuilder setParameters(String parameters) {
            this.jobInstanceInfo.parameters = parameters;
            return this;
        }

        /**
         * Stored by reference; later changes to the caller's list show through getAllWorkers.
         */
        public JobInstanceInfoBuilder setAllWorkers(List<String> allWorkers) {
            this.jobInstanceInfo.allWorkers = allWorkers;
            return this;
        }

        public JobInstanceInfoBuilder setJobConcurrency(int jobConcurrency) {
            this.jobInstanceInfo.jobConcurrency = jobConcurrency;
            return this;
        }

        /**
         * No bounds: zero or a negative count is stored unchanged.
         */
        public JobInstanceInfoBuilder setMaxAttempt(int maxAttempt) {
            this.jobInstanceInfo.maxAttempt = maxAttempt;
            return this;
        }

        /**
         * Any int is accepted; nothing here compares it with maxAttempt.
         */
        public JobInstanceInfoBuilder setAttempt(int attempt) {
            this.jobInstanceInfo.attempt = attempt;
            return this;
        }

        /**
         * Independent of attempt; nothing sets isRetry from the attempt count, so a caller wanting
         * both must set both.
         */
        public JobInstanceInfoBuilder setRetry(boolean isRetry) {
            this.jobInstanceInfo.isRetry = isRetry;
            return this;
        }

        public JobInstanceInfoBuilder setInstanceParameters(String instanceParameters) {
            this.jobInstanceInfo.instanceParameters = instanceParameters;
            return this;
        }

        /**
         * Stored by reference, like allWorkers.
         */
        public JobInstanceInfoBuilder setUpstreamData(List<JobInstanceData> upstreamData) {
            this.jobInstanceInfo.upstreamData = upstreamData;
            return this;
        }

        /**
         * Stored by reference; getRouteStrategyInfo returns this same object.
         */
        public JobInstanceInfoBuilder setRouteStrategyInfo(RouteStrategyInfo routeStrategyInfo) {
            this.jobInstanceInfo.routeStrategyInfo = routeStrategyInfo;
            return this;
        }

        public JobInstanceInfoBuilder setNamespace(String namespace) {
            this.jobInstanceInfo.namespace = namespace;
            return this;
        }

        public JobInstanceInfoBuilder setTemplate(String template) {
            this.jobInstanceInfo.template = template;
            return this;
        }

        /**
         * The map and its lists are stored by reference, so later edits by the caller show through
         * getTargetWorkerAddrsMap.
         */
        public JobInstanceInfoBuilder setTargetWorkerAddrsMap(Map<String, List<String>> targetWorkerAddrsMap) {
            this.jobInstanceInfo.targetWorkerAddrsMap = targetWorkerAddrsMap;
            return this;
        }

        /**
         * Any int is stored; nothing here checks it against timeExpression.
         */
        public JobInstanceInfoBuilder setTimeType(int timeType) {
            this.jobInstanceInfo.timeType = timeType;
            return this;
        }

        public JobInstanceInfoBuilder setTimeExpression(String timeExpression) {
            this.jobInstanceInfo.timeExpression = timeExpression;
            return this;
        }

        /**
         * Returns the same object on every call, so setters used after build() still alter what
         * was returned, and two build() calls give one shared instance.
         */
        public JobInstanceInfo build() {
            // For a builder made by newBuilder(existing), this returns the argument itself, so the
            // caller's original reference already shows every change made through the setters.
            return jobInstanceInfo;
        }
    }
}
