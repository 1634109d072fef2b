/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceLogRequest (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceLogRequest {

    public Long instanceId;

    public String projectEnv;

    public GetInstanceLogRequest setInstanceId(Long instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public GetInstanceLogRequest setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
        return this;
    }
}
