/*
 * Stand-in for the DataWorks OpenAPI model ListManualDagInstancesResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class ListManualDagInstancesResponse {

    public ListManualDagInstancesResponseBody body;

    public ListManualDagInstancesResponse(ListManualDagInstancesResponseBody body) {
        this.body = body;
    }

    public ListManualDagInstancesResponseBody getBody() {
        return body;
    }
}
