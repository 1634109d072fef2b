/*
 * Stand-in for the DataWorks OpenAPI model RunManualDagNodesResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RunManualDagNodesResponse {

    public RunManualDagNodesResponseBody body;

    public RunManualDagNodesResponse(RunManualDagNodesResponseBody body) {
        this.body = body;
    }

    public RunManualDagNodesResponseBody getBody() {
        return body;
    }
}
