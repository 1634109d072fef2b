/*
 * Reply wrapping a list of AppGroupInfo entries. The getter returns the stored list itself, and
 * the list is null until set.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.AppGroupInfo;

import java.util.List;

public class GetAppGroupListResponse extends BaseResponse {

    private List<AppGroupInfo> appGroupInfos;

    public List<AppGroupInfo> getAppGroupInfos() {
        return appGroupInfos;
    }

    public void setAppGroupInfos(List<AppGroupInfo> appGroupInfos) {
        this.appGroupInfos = appGroupInfos;
    }

}
