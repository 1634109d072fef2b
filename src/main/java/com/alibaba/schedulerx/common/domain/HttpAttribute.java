/*
 * Holds the settings for one HTTP call and for checking its reply: target URL, method, cookie,
 * timeout, POST body content type, and the reply-check fields respCode, respKey, respValue and
 * respStr, which are stored alongside respParseMode. It is a plain bean of getters and setters
 * with no logic of its own, so nothing here validates or links the fields.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.domain.enums.HttpRespParseModeEnum;

public class HttpAttribute {

    private String url;

    /**
     * Defaults to "GET" until setMethod replaces it; no check stops a null or any other string
     * being stored.
     */
    private String method = "GET";

    private String cookie;

    /**
     * Starts at the integer value of HttpRespParseModeEnum.CUSTOMIZE_JSON rather than null, so
     * getRespParseMode returns that value until set; being boxed, a setter call may still store
     * null.
     */
    private Integer respParseMode = HttpRespParseModeEnum.CUSTOMIZE_JSON.getValue();

    /**
     * Boxed, so it reads as null when unset, unlike timeout.
     */
    private Integer respCode;

    private String respKey;

    private String respValue;

    private String respStr;

    /**
     * Primitive, so an unset timeout reads as 0 rather than null.
     */
    private int timeout;

    /**
     * The content type of a POST body: form encoding when blank, or "application/json".
     */
    private String contentType;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getRespKey() {
        return respKey;
    }

    public void setRespKey(String respKey) {
        this.respKey = respKey;
    }

    public String getRespValue() {
        return respValue;
    }

    public void setRespValue(String respValue) {
        this.respValue = respValue;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Integer getRespParseMode() {
        return respParseMode;
    }

    public void setRespParseMode(Integer respParseMode) {
        this.respParseMode = respParseMode;
    }

    public Integer getRespCode() {
        return respCode;
    }

    public void setRespCode(Integer respCode) {
        this.respCode = respCode;
    }

    public String getRespStr() {
        return respStr;
    }

    public void setRespStr(String respStr) {
        this.respStr = respStr;
    }

    public String getContentType() {
        return contentType;
    }
}
