/*
 * Revokes a user's permission through /openapi/v1/permission/revoke, taking only a user id.
 * setUserId records the id in the inherited parameter map before it sets the field, and
 * RevokePermissionResponse is the declared response class.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.RevokePermissionResponse;

public class RevokePermissonRequest extends BaseRequest<RevokePermissionResponse> {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        super.getParameterMap().put("userId", userId);
        this.userId = userId;
    }

    @Override
    public Class<RevokePermissionResponse> getResponseClass() {
        return RevokePermissionResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/permission/revoke";
    }
}
