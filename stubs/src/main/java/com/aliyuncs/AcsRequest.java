/*
 * Stand-in for the base request of the maker's OpenAPI client (com.aliyuncs): an action of a
 * product with its parameters, sent by DefaultAcsClient to the console stand-in.
 */
package com.aliyuncs;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AcsRequest<T extends AcsResponse> {

    private final String product;
    private final String actionName;
    private final Map<String, String> queryParameters = new LinkedHashMap<String, String>();

    protected AcsRequest(String product, String actionName) {
        this.product = product;
        this.actionName = actionName;
    }

    public String getProduct() {
        return product;
    }

    public String getActionName() {
        return actionName;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    /**
     * A null value leaves the parameter out.
     */
    protected void putQueryParameter(String name, Object value) {
        if (value == null) {
            queryParameters.remove(name);
        } else {
            queryParameters.put(name, String.valueOf(value));
        }
    }

    public abstract Class<T> getResponseClass();
}
