/*
 * Stand-in for the settings object of the maker's OpenAPI client library
 * (com.aliyun.teaopenapi.models.Config), with only the members that the program calls: the
 * credentials and the endpoint of the service that a client talks to.
 */
package com.aliyun.teaopenapi.models;

public class Config {

    public String accessKeyId;

    public String accessKeySecret;

    /**
     * Host name of the service, e.g. "dataworks.cn-hangzhou.aliyuncs.com".
     */
    public String endpoint;

    public Config setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
        return this;
    }

    public Config setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
        return this;
    }
}
