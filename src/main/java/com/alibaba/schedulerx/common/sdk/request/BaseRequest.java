/*
 * Base for OpenAPI request objects: each subclass names its URL path and response class, and
 * setters copy values into a parameter map kept beside the plain fields. getParameterMap hands out
 * the map itself, not a copy, which is how subclasses add their own entries. Defaults are the GET
 * method, a server path equal to the client path, and a preRun check that does nothing.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.response.BaseResponse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseRequest<T extends BaseResponse> implements Serializable {

    private String groupId;
    private long appGroupId;
    /**
     * Set once when the object is built, as epoch milliseconds in decimal, so a request reused
     * later keeps its first time unless setTimeStamp is called.
     */
    private String timeStamp = Long.toString(System.currentTimeMillis());
    private String signature;
    private String operator = "openapi";
    private String namespace;
    private String namespaceSource;

    /**
     * Shared by all setters; signature, operator and timeStamp are never put here, only kept as
     * fields.
     */
    private Map<String, Object> parameterMap = new HashMap<>();

    public abstract Class<T> getResponseClass();

    public abstract String getUrlPath();

    /**
     * Subclasses override this when the server path differs from getUrlPath.
     */
    public String getServerUrlPath() {
        return getUrlPath();
    }

    public String getHttpMethod() {
        return "GET";
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
        this.getParameterMap().put("groupId", groupId);
    }

    public long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(long appGroupId) {
        this.appGroupId = appGroupId;
        this.getParameterMap().put("appGroupId", appGroupId);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Map<String, Object> getParameterMap() {
        return parameterMap;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
        this.getParameterMap().put("namespace", namespace);
    }

    public String getNamespaceSource() {
        return namespaceSource;
    }

    public void setNamespaceSource(String namespaceSource) {
        this.namespaceSource = namespaceSource;
        this.getParameterMap().put("namespaceSource", namespaceSource);
    }

    public void preRun() throws RequestCheckException {
    }
}
