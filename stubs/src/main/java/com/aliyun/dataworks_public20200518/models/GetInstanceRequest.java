/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceRequest (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceRequest {

    public Long instanceId;

    public String projectEnv;

    public GetInstanceRequest setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public GetInstanceRequest setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
        return this;
    }
}
