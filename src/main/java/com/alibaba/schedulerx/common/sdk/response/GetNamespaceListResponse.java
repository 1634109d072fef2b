/*
 * Reply wrapping a list of NamespaceInfo entries. The getter returns the stored list itself, and
 * the list is null until set.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.NamespaceInfo;

import java.util.List;

public class GetNamespaceListResponse extends BaseResponse {

    private List<NamespaceInfo> namespaceInfos;

    public List<NamespaceInfo> getNamespaceInfos() {
        return namespaceInfos;
    }

    public void setNamespaceInfos(List<NamespaceInfo> namespaceInfos) {
        this.namespaceInfos = namespaceInfos;
    }

}
