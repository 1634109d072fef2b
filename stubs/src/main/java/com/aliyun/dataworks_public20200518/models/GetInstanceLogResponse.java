/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceLogResponse (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceLogResponse {

    public GetInstanceLogResponseBody body;

    public GetInstanceLogResponse(GetInstanceLogResponseBody body) {
        this.body = body;
    }

    public GetInstanceLogResponseBody getBody() {
        return body;
    }
}
