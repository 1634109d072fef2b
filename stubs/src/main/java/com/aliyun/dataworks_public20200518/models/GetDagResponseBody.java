/*
 * Stand-in for the DataWorks OpenAPI model GetDagResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetDagResponseBody {

    public GetDagResponseBodyData data;

    public GetDagResponseBody(GetDagResponseBodyData data) {
        this.data = data;
    }

    public GetDagResponseBodyData getData() {
        return data;
    }

    public static class GetDagResponseBodyData {

        /**
         * NOT_RUN, RUNNING, SUCCESS or FAILURE.
         */
        public String status;

        public GetDagResponseBodyData(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
