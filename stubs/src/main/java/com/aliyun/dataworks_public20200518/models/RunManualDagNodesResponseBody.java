/*
 * Stand-in for the DataWorks OpenAPI model RunManualDagNodesResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RunManualDagNodesResponseBody {

    public Long dagId;

    public RunManualDagNodesResponseBody(Long dagId) {
        this.dagId = dagId;
    }

    public Long getDagId() {
        return dagId;
    }
}
