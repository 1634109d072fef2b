/*
 * Holds a monitor config and a contact list. When either setter runs, it copies that value as
 * fastjson JSON text into paramMap, under "monitorConfig" or "contact". A key is present only
 * after its setter has been called.
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.schedulerx.common.domain.ContactInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JobMonitorInfo {
    private MonitorConfig monitorConfig;
    private List<ContactInfo> contactInfo;

    private Map<String, Object> paramMap = new HashMap<>();

    public MonitorConfig getMonitorConfig() {
        return monitorConfig;
    }

    public void setMonitorConfig(MonitorConfig monitorConfig) {
        this.monitorConfig = monitorConfig;
        paramMap.put("monitorConfig", JSON.toJSONString(monitorConfig));
    }

    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(List<ContactInfo> contactInfo) {
        this.contactInfo = contactInfo;
        paramMap.put("contact", JSON.toJSONString(contactInfo));
    }

    /**
     * Returns the live map, so callers can add or override entries directly.
     */
    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    @Override
    public String toString() {
        return "JobMonitorInfo{" +
                "monitorConfig=" + monitorConfig +
                ", contactInfo=" + contactInfo +
                '}';
    }
}
