/*
 * Stand-in for the DataWorks OpenAPI model GetDagRequest (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetDagRequest {

    public Long dagId;

    public String projectEnv;

    public GetDagRequest setDagId(Long dagId) {
        this.dagId = dagId;
        return this;
    }

    public GetDagRequest setProjectEnv(String projectEnv) {
        this.projectEnv = projectEnv;
        return this;
    }
}
