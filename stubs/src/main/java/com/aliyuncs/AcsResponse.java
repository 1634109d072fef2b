/*
 * Stand-in for the base response of the maker's OpenAPI client (com.aliyuncs): the console's
 * answer {code, success, message, data}, read from its JSON.
 */
package com.aliyuncs;

public abstract class AcsResponse {

    private Integer code;
    private Boolean success;
    private String message;

    public Integer getCode() {
        return code;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
