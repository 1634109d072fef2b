/*
 * Stand-in for the DataWorks OpenAPI model RestartInstanceResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RestartInstanceResponse {

    public RestartInstanceResponseBody body;

    public RestartInstanceResponse(RestartInstanceResponseBody body) {
        this.body = body;
    }

    public RestartInstanceResponseBody getBody() {
        return body;
    }
}
