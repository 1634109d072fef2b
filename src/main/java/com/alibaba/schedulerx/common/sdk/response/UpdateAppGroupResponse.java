/*
 * Reply carrying an appGroupId; as a primitive long, it reads 0 when never set.
 */
package com.alibaba.schedulerx.common.sdk.response;

public class UpdateAppGroupResponse extends BaseResponse {

    private long appGroupId;

    public long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(long appGroupId) {
        this.appGroupId = appGroupId;
    }

}
