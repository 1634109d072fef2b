/*
 * Stand-in for the DataWorks OpenAPI model GetInstanceResponseBody (com.aliyun.dataworks_public20200518), with only the
 * members that the program calls; see Client for the stand-in service.
 */
package com.aliyun.dataworks_public20200518.models;

public class GetInstanceResponseBody {

    public Boolean success;

    public String errorMessage;

    public GetInstanceResponseBodyData data;

    public GetInstanceResponseBody(Boolean success, String errorMessage, GetInstanceResponseBodyData data) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public GetInstanceResponseBodyData getData() {
        return data;
    }

    public static class GetInstanceResponseBodyData {

        /**
         * NOT_RUN, RUNNING, SUCCESS or FAILURE.
         */
        public String status;

        public GetInstanceResponseBodyData(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
