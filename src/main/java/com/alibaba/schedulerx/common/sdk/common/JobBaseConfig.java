/*
 * Holds one job's settings. Alongside the typed fields it keeps paramMap, a flat name-to-value map
 * that most setters write into as they assign. The time and monitoring sub-objects add their own
 * paramMap entries, which are copied in when setTimeConfig or setJobMonitorInfo runs. The map
 * therefore reflects only the setters actually called, and a later call overwrites the same key.
 * Fields left at their defaults never reach the map.
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.fastjson.annotation.JSONType;

import java.util.HashMap;
import java.util.Map;

/**
 * The fastjson seeAlso hint names JobConfigInfo as a subtype to consider when deserializing.
 */
@JSONType(seeAlso = {JobConfigInfo.class})
public class JobBaseConfig {

    private String           namespace;
    private String           groupId;
    private long             jobId;
    private long             workflowId;

    // Kept as a string, separate from workflowId. None of workflowIds, workflowId, groupId or
    // namespace is written into paramMap by its setter.
    private String           workflowIds;
    @NotNull(message = "name can not be null")
    private String           name;
    private String           description;
    @NotNull(message = "executeMode can not be null")
    private String           executeMode;
    private String           parameters;
    // These defaults (1, 0, 30 and 1) live only in the fields. paramMap gets a key only after the
    // matching setter runs, so a config built without setter calls has an empty map.
    private int              maxConcurrency = 1;
    private int              maxAttempt     = 0;
    private int              attemptInterval = 30;
    private int              status         = 1;
    @NotNull(message = "timeConfig can not be null")
    private TimeConfig       timeConfig;
    @NotNull(message = "jobMonitorInfo can not be null")
    private JobMonitorInfo   jobMonitorInfo;
    private Integer          priority;

    // Keys are the field names and values are boxed. A null argument stores a null value under its
    // key rather than removing the key.
    private Map<String, Object> paramMap    = new HashMap<>();

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
        paramMap.put("priority", priority);
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
        paramMap.put("jobId", jobId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        paramMap.put("name", name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        paramMap.put("description", description);
    }

    public String getExecuteMode() {
        return executeMode;
    }

    public void setExecuteMode(String executeMode) {
        this.executeMode = executeMode;
        paramMap.put("executeMode", executeMode);
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
        paramMap.put("parameters", parameters);
    }

    public int getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(int maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
        paramMap.put("maxConcurrency", maxConcurrency);
    }

    public int getMaxAttempt() {
        return maxAttempt;
    }

    public void setMaxAttempt(int maxAttempt) {
        this.maxAttempt = maxAttempt;
        paramMap.put("maxAttempt", maxAttempt);
    }

    public int getAttemptInterval() {
        return attemptInterval;
    }

    public void setAttemptInterval(int attemptInterval) {
        this.attemptInterval = attemptInterval;
        paramMap.put("attemptInterval", attemptInterval);
    }

    public TimeConfig getTimeConfig() {
        return timeConfig;
    }

    public void setTimeConfig(TimeConfig timeConfig) {
        this.timeConfig = timeConfig;
        // Copies the TimeConfig's entries as they are now, so later changes to that TimeConfig do
        // not reach this map. A null argument throws NullPointerException, and any key already
        // present is overwritten.
        paramMap.putAll(timeConfig.getParamMap());
    }

    public JobMonitorInfo getJobMonitorInfo() {
        return jobMonitorInfo;
    }

    public void setJobMonitorInfo(JobMonitorInfo jobMonitorInfo) {
        this.jobMonitorInfo = jobMonitorInfo;
        // Same merge as setTimeConfig: a one-time copy of jobMonitorInfo's map taken at this call,
        // which throws NullPointerException on null.
        paramMap.putAll(jobMonitorInfo.getParamMap());
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
        paramMap.put("status", status);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(long workflowId) {
        this.workflowId = workflowId;
    }

    public String getWorkflowIds() {
        return workflowIds;
    }

    public void setWorkflowIds(String workflowIds) {
        this.workflowIds = workflowIds;
    }

    public Map<String, Object> getParamMap() {
        // Returns the live map, not a copy, so callers that add or remove entries change this
        // config's state.
        return paramMap;
    }

    @Override
    public String toString() {
        // Omits workflowId, workflowIds and paramMap.
        return "JobBaseConfig{" +
                "namespace='" + namespace + '\'' +
                ", groupId='" + groupId + '\'' +
                ", jobId=" + jobId +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", executeMode='" + executeMode + '\'' +
                ", parameters='" + parameters + '\'' +
                ", maxConcurrency=" + maxConcurrency +
                ", maxAttempt=" + maxAttempt +
                ", attemptInterval=" + attemptInterval +
                ", status=" + status +
                ", timeConfig=" + timeConfig +
                ", jobMonitorInfo=" + jobMonitorInfo +
                ", priority=" + priority +
                '}';
    }
}
