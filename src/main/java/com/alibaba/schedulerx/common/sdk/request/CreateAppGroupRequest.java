/*
 * Collects the settings for creating an app group and mirrors most of them into the inherited
 * parameter map as they are set. Alarm and metrics threshold settings are special: a blank value
 * is replaced in the map by default JSON, and preRun puts those defaults in when the setters were
 * never called. Contacts and monitor config are stored as JSON strings. namespaceName is kept only
 * as a field and never enters the map.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.schedulerx.common.domain.AppGroupAlarmModel;
import com.alibaba.schedulerx.common.domain.ContactInfo;
import com.alibaba.schedulerx.common.domain.MetricsThresholdModel;
import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.MonitorConfig;
import com.alibaba.schedulerx.common.sdk.response.CreateAppGroupResponse;
import com.alibaba.schedulerx.common.util.JsonUtil;
import org.apache.commons.lang.StringUtils;

import java.util.List;

public class CreateAppGroupRequest extends BaseRequest<CreateAppGroupResponse> {
    private String appName;
    private String description;
    private Integer maxJobs;
    /**
     * Hides the base class groupId; the overridden getter and setter use this field, so the base
     * field stays null while the map still gets a groupId entry.
     */
    private String groupId;
    private String appKey;
    private String alarmJson;
    private String metricsThresholdJson;
    private String namespaceName;
    private List<ContactInfo> contacts;
    private MonitorConfig monitorConfig;
    private Integer maxConcurrency;
    private Integer appType;

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(Integer maxConcurrency) {
        super.getParameterMap().put("maxConcurrency", maxConcurrency);
        this.maxConcurrency = maxConcurrency;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        super.getParameterMap().put("appName", appName);
        this.appName = appName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        super.getParameterMap().put("description", description);
        this.description = description;
    }

    public Integer getMaxJobs() {
        return maxJobs;
    }

    public void setMaxJobs(Integer maxJobs) {
        super.getParameterMap().put("maxJobs", maxJobs);
        this.maxJobs = maxJobs;
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        super.getParameterMap().put("groupId", groupId);
        this.groupId = groupId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        super.getParameterMap().put("appKey", appKey);
        this.appKey = appKey;
    }

    public String getAlarmJson() {
        return alarmJson;
    }

    public void setAlarmJson(String alarmJson) {
        // The map gets the default model's JSON for null, empty or whitespace input, while the
        // field keeps the raw value; for example setAlarmJson("  ") stores default JSON in the map
        // but leaves the field as two spaces.
        super.getParameterMap().put("alarmJson", StringUtils.isBlank(alarmJson) ?
            JSON.toJSONString(new AppGroupAlarmModel()) : alarmJson);
        this.alarmJson = alarmJson;
    }

    public String getMetricsThresholdJson() {
        return metricsThresholdJson;
    }

    public void setMetricsThresholdJson(String metricsThresholdJson) {
        // Works like setAlarmJson, with the default taken from MetricsThresholdModel.DEFAULT.
        super.getParameterMap().put("metricsThresholdJson", StringUtils.isBlank(metricsThresholdJson) ?
            JSON.toJSONString(MetricsThresholdModel.DEFAULT) : metricsThresholdJson);
        this.metricsThresholdJson = metricsThresholdJson;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        // Unlike the other setters this adds nothing to the parameter map.
        this.namespaceName = namespaceName;
    }

    @Override
    public Class<CreateAppGroupResponse> getResponseClass() {
        return CreateAppGroupResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/group/create";
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    public void setContact(List<ContactInfo> contacts) {
        // Key is contact, singular, and the setter name matches it rather than the contacts
        // getter.
        super.getParameterMap().put("contact", JsonUtil.toJson(contacts));
        this.contacts = contacts;
    }

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(MonitorConfig monitorConfig) {
        super.getParameterMap().put("monitorConfig", JsonUtil.toJson(monitorConfig));
        this.monitorConfig = monitorConfig;
    }

    public Integer getAppType() {
        return appType;
    }

    public void setAppType(Integer appType) {
        super.getParameterMap().put("appType", appType);
        this.appType = appType;
    }

    @Override
    public void preRun() throws RequestCheckException {
        // unset values fall back to the default alarm and threshold settings
        if (this.getAlarmJson() == null) {
            // Goes through the setter with null so the blank branch writes the default; a blank
            // but non-null value was already defaulted when set, so it is skipped here. The check
            // reads the field, so running preRun twice writes the same default again.
            this.setAlarmJson(null);
        }
        if (this.getMetricsThresholdJson() == null) {
            this.setMetricsThresholdJson(null);
        }
    }
}
