/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceResponse {

    public GetInstanceResponseBody body;

    public GetInstanceResponse(GetInstanceResponseBody body) {
        this.body = body;
    }

    public GetInstanceResponseBody getBody() {
        return body;
    }
}
