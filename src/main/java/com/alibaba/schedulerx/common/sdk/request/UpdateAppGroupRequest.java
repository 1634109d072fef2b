/*
 * Updates an application group's settings via "/openapi/v1/group/update" and decodes the reply as
 * UpdateAppGroupResponse. Plain fields go into the parameter map as given, while JsonUtil turns
 * the contact list and the monitor config into JSON text before they are put there. Unlike the
 * other requests, these setters write the map entry before the field, so if the put throws, the
 * field keeps its old value.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.domain.ContactInfo;
import com.alibaba.schedulerx.common.sdk.common.MonitorConfig;
import com.alibaba.schedulerx.common.sdk.response.UpdateAppGroupResponse;
import com.alibaba.schedulerx.common.util.JsonUtil;

import java.util.List;

public class UpdateAppGroupRequest extends BaseRequest<UpdateAppGroupResponse> {
    private String description;
    private String groupId;
    private Integer maxJobs;
    private String alarmJson;
    private String metricsThresholdJson;
    private Integer maxConcurrency;
    private List<ContactInfo> contacts;
    private MonitorConfig monitorConfig;

    @Override
    public Class<UpdateAppGroupResponse> getResponseClass() {
        return UpdateAppGroupResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/group/update";
    }

    /**
     * Overrides the base getter to return this class's own field, which only setGroupId below
     * fills.
     */
    @Override
    public String getGroupId() {
        return groupId;
    }

    /**
     * Overrides the base accessor so the group id is kept in this class's own groupId field; it is
     * put into the parameter map under "groupId" as in the base class.
     */
    @Override
    public void setGroupId(String groupId) {
        super.getParameterMap().put("groupId", groupId);

        this.groupId = groupId;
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

    public String getAlarmJson() {
        return alarmJson;
    }

    public void setAlarmJson(String alarmJson) {
        super.getParameterMap().put("alarmJson", alarmJson);

        this.alarmJson = alarmJson;
    }

    public String getMetricsThresholdJson() {
        return metricsThresholdJson;
    }

    public void setMetricsThresholdJson(String metricsThresholdJson) {
        super.getParameterMap().put("metricsThresholdJson", metricsThresholdJson);

        this.metricsThresholdJson = metricsThresholdJson;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(Integer maxConcurrency) {
        super.getParameterMap().put("maxConcurrency", maxConcurrency);

        this.maxConcurrency = maxConcurrency;
    }

    public List<ContactInfo> getContacts() {
        return contacts;
    }

    /**
     * Sends the list under the key "contact", not "contacts", as a JSON string from
     * JsonUtil.toJson. The field keeps the list object itself.
     */
    public void setContact(List<ContactInfo> contacts){
        super.getParameterMap().put("contact", JsonUtil.toJson(contacts));
        this.contacts = contacts;
    }

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    /**
     * Serializes the config with JsonUtil.toJson for the map and keeps the object in the field. A
     * bare null argument does not compile, because it matches both overloads, so callers must cast
     * it.
     */
    public void setMonitorConfig(MonitorConfig monitorConfig){
        super.getParameterMap().put("monitorConfig", JsonUtil.toJson(monitorConfig));
        this.monitorConfig = monitorConfig;
    }

    /**
     * Parses the string into the field before touching the map, so if fromJson throws, neither one
     * changes. On success the map gets the caller's original string, not a re-serialized copy.
     */
    public void setMonitorConfig(String monitorConfigStr){
        this.monitorConfig = JsonUtil.fromJson(monitorConfigStr, MonitorConfig.class);
        super.getParameterMap().put("monitorConfig", monitorConfigStr);
    }
}
