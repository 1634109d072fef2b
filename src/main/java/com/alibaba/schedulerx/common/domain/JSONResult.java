/*
 * Wraps a response payload with a numeric code, a message, a request id, an optional string result
 * code and a success flag. The static gene factories create an empty instance, call setCode with
 * ResponseCode.SUCCESS or ResponseCode.FAILED, then fill message and data, so their success flag
 * always follows the code. setCode derives success from the code, but setSuccess and the
 * five-argument constructor set the flag directly, so whichever of these runs last decides it.
 */
package com.alibaba.schedulerx.common.domain;

public class JSONResult {
    private int               code;

    private Object            data;

    private String            message;

    private String            resultCode;

    private String            requestId;

    /**
     * Kept in step with code by setCode; only setSuccess and the five-argument constructor set it
     * independently.
     */
    private boolean success;

    public Object getData() {
        return this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestId() {
        return this.requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Leaves code at 0 and success false until setCode or setSuccess is called.
     */
    public JSONResult() {
    }

    public static JSONResult geneSuccessResult() {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.SUCCESS);

        return result;
    }

    public static JSONResult geneSuccessResult(String message) {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.SUCCESS);
        result.setMessage(message);

        return result;
    }

    /**
     * A String argument binds to the String overload above and lands in message, not data; cast it
     * to Object to store a string as data.
     */
    public static JSONResult geneSuccessResult(Object data) {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.SUCCESS);
        result.setData(data);

        return result;
    }

    public static JSONResult geneSuccessResult(String message, Object data) {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.SUCCESS);
        result.setMessage(message);
        result.setData(data);

        return result;
    }

    /**
     * Mirrors the success factories with ResponseCode.FAILED, and setCode derives success from
     * that code.
     */
    public static JSONResult geneFailResult() {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.FAILED);

        return result;
    }

    public static JSONResult geneFailResult(String message) {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.FAILED);
        result.setMessage(message);

        return result;
    }

    public static JSONResult geneFailResult(String message, Object data) {
        JSONResult result = new JSONResult();
        result.setCode(ResponseCode.FAILED);
        result.setMessage(message);
        result.setData(data);

        return result;
    }


    /**
     * Stores success exactly as given, without checking it against code; for example, passing
     * ResponseCode.FAILED with success true yields a result that reports success.
     */
    public JSONResult(Object data, int code, boolean success, String message, String requestId) {
        this.data = data;
        this.code = code;
        this.message = message;
        this.requestId = requestId;
        this.success = success;
    }

    public void setCode(int code) {
        this.code = code;
        // Both SUCCESS and GROUP_HAS_CHILD count as success; every other code sets success false.
        if ((code == ResponseCode.SUCCESS) || (code == ResponseCode.GROUP_HAS_CHILD)) {
            this.success = true;
        } else {
            this.success = false;
        }
    }

    @Override
    public String toString() {
        // Includes resultCode, which none of the factories set, so it prints null unless
        // setResultCode was called.
        return "JSONResult [data=" + this.data + ", code=" + this.code +",resultCode=" + this.resultCode
                + ", success=" + this.success + ", message=" + this.message + ", requestId="
                + this.requestId + "]";
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Overrides the flag that setCode derived; a later setCode call recomputes it from the code.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }
}
