/*
 * Carries the user fields for a permission grant, sent to /openapi/v1/permission/grant with
 * GrantPermissionResponse as its response class. Each setter writes the parameter map first and
 * the field second, using the field's name as the key.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GrantPermissionResponse;

public class GrantPermissonRequest extends BaseRequest<GrantPermissionResponse> {

    private String userId;
    private String userName;
    /**
     * Defaults to false in the field, yet the grantOption key is put into the parameter map only
     * when setGrantOption is called.
     */
    private boolean grantOption;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        super.getParameterMap().put("userId", userId);
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        super.getParameterMap().put("userName", userName);
        this.userName = userName;
    }

    public boolean isGrantOption() {
        return grantOption;
    }

    public void setGrantOption(boolean grantOption) {
        super.getParameterMap().put("grantOption", grantOption);
        this.grantOption = grantOption;
    }

    @Override
    public Class<GrantPermissionResponse> getResponseClass() {
        return GrantPermissionResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/permission/grant";
    }
}
