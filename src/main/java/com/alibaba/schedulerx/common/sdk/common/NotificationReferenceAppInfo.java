/*
 * Plain holder of four identifiers: a numeric app group id, a string group id, and a namespace uid
 * and name. It has only getters and setters.
 */
package com.alibaba.schedulerx.common.sdk.common;

public class NotificationReferenceAppInfo {

    /**
     * A boxed Long, so it reads as null until set, unlike a primitive field.
     */
    private Long appGroupId;
    private String groupId;
    private String namespaceUid;
    private String namespaceName;

    public Long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(Long appgroupId) {
        this.appGroupId = appgroupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public void setNamespaceName(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public String getNamespaceUid() {
        return namespaceUid;
    }

    public void setNamespaceUid(String namespaceUid) {
        this.namespaceUid = namespaceUid;
    }

}
