/*
 * Stand-in for the log service producer's project settings. With the local log producer stand-in
 * (LogProducer) the endpoint is a local directory (a path or a file: URI).
 */
package com.aliyun.openservices.aliyun.log.producer;

public class ProjectConfig {

    private final String project;
    private final String endpoint;
    private final String accessKeyId;
    private final String accessKeySecret;

    public ProjectConfig(String project, String endpoint, String accessKeyId, String accessKeySecret) {
        this.project = project;
        this.endpoint = endpoint;
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    public String getProject() {
        return project;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }
}
