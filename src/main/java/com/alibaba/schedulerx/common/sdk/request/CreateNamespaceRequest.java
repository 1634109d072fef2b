/*
 * Request to create a namespace from a name, uid, description and source, sent by GET to the
 * namespace create path. Each setter writes the map entry under the field's own name before
 * assigning the field, so the map and fields agree after every setter call.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.CreateNamespaceResponse;

public class CreateNamespaceRequest extends BaseRequest<CreateNamespaceResponse> {

    private String name;
    private String uid;
    private String description;
    private String source;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Calling again overwrites the entry; null is stored as a null value, since the map is a
        // HashMap.
        super.getParameterMap().put("name", name);
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        super.getParameterMap().put("source", source);
        this.source = source;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        super.getParameterMap().put("description", description);
        this.description = description;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        super.getParameterMap().put("uid", uid);
        this.uid = uid;
    }

    @Override
    public Class<CreateNamespaceResponse> getResponseClass() {
        return CreateNamespaceResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/namespace/create";
    }
}
