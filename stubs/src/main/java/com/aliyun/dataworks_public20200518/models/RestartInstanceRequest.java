/*
 * Stand-in for the DataWorks OpenAPI model RestartInstanceRequest (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RestartInstanceRequest {

    public Long instanceId;

    public String projectEnv;

    public RestartInstanceRequest setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public RestartInstanceRequest setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
        return this;
    }
}
