/*
 * Spring Boot binds the settings under spring.schedulerx2 into these five fields through the
 * public setters, and its relaxed binding lets a key such as region-id fill regionId.
 */
package com.alibaba.schedulerx;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The application's console settings under spring.schedulerx2: where and as whom the console's
 * OpenAPI is called, and the namespace and group whose jobs it creates.
 */
@ConfigurationProperties(prefix = "spring.schedulerx2")
public class SchedulerxProperties {

    /**
     * No field has a default, so any setting left out of the configuration stays null.
     */
    private String regionId;
    /**
     * The access key and the secret key are bound as plain strings, and the getters return them as
     * bound.
     */
    private String aliyunAccessKey;
    private String aliyunSecretKey;
    private String namespace;
    private String groupId;

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getAliyunAccessKey() {
        return aliyunAccessKey;
    }

    public void setAliyunAccessKey(String aliyunAccessKey) {
        this.aliyunAccessKey = aliyunAccessKey;
    }

    public String getAliyunSecretKey() {
        return aliyunSecretKey;
    }

    public void setAliyunSecretKey(String aliyunSecretKey) {
        this.aliyunSecretKey = aliyunSecretKey;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
