/*
 * Stand-in for the DataWorks OpenAPI model RestartInstanceResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class RestartInstanceResponseBody {

    /**
     * True when the instance was restarted.
     */
    public Boolean data;

    public RestartInstanceResponseBody(Boolean data) {
        this.data = data;
    }

    public Boolean getData() {
        return data;
    }
}
