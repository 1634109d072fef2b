/*
 * A plain mutable bean carrying the settings of one application group. It has no logic, validation
 * or links between fields, so any combination of values can be set. Every field is a boxed
 * wrapper, so each starts as null and each getter can return null until its setter runs.
 */
package com.alibaba.schedulerx.common.domain;

public class AppGroupInfo {

    /**
     * Boxed Long rather than long, so an unset id reads as null instead of 0.
     */
    private Long id;
    private String groupId;
    private String appName;
    private String appKey;
    private Integer maxJobs;
    private Integer status;
    private String namespaceId;
    /**
     * A Boolean, not a boolean, so this has three states: true, false and null when never set;
     * unboxing a null here would throw.
     */
    private Boolean enableLog;
    /**
     * Nothing in this class keeps this id in step with the logConfigInfo object; each is set and
     * read on its own.
     */
    private Long logConfigId;
    private Integer version;
    private LogConfigInfo logConfigInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public Integer getMaxJobs() {
        return maxJobs;
    }

    public void setMaxJobs(Integer maxJobs) {
        this.maxJobs = maxJobs;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getNamespaceId() {
        return namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public Boolean getEnableLog() {
        return enableLog;
    }

    public void setEnableLog(Boolean enableLog) {
        this.enableLog = enableLog;
    }

    public Long getLogConfigId() {
        return logConfigId;
    }

    public void setLogConfigId(Long logConfigId) {
        this.logConfigId = logConfigId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public LogConfigInfo getLogConfigInfo() {
        return logConfigInfo;
    }

    public void setLogConfigInfo(LogConfigInfo logConfigInfo) {
        this.logConfigInfo = logConfigInfo;
    }
}
