/*
 * Stand-in for the DataWorks OpenAPI model GetDagResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetDagResponse {

    public GetDagResponseBody body;

    public GetDagResponse(GetDagResponseBody body) {
        this.body = body;
    }

    public GetDagResponseBody getBody() {
        return body;
    }
}
