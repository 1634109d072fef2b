/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceLogResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceLogResponseBody {

    public Boolean success;

    /**
     * The log text, lines separated by "\n".
     */
    public String data;

    public GetInstanceLogResponseBody(Boolean success, String data) {
        this.success = success;
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
