/*
 * Gathers int status codes as public constants. Positive values mark success or special outcomes
 * and negative values mark errors, grouped in blocks by area: the -1000s for common parameters,
 * the -2000s for app management, the -2100s for group transfer, the -10000s for the Open API and
 * -12000 for login.
 */
package com.alibaba.schedulerx.common.domain;

/**
 * Describe: response code
 */
public class ResponseCode {

    public static final int SUCCESS                     = 200;
    public static final int SuccessWithMessage          = 2001;
    /**
     * FAILED (-1) is a generic failure code of its own, distinct from ERROR_DEFAULT_ERROR (-1000).
     */
    public static final int FAILED                      = -1;

    /**
     * These are positive but differ from 200, so a test for code == SUCCESS does not match them.
     */
    public static final int GROUP_HAS_CHILD             = 300;
    public static final int JOB_HAS_ROUTE_STRATEGY      = 400;

    //-------------------- 公共参数 code 定义
    public static final int ERROR_DEFAULT_ERROR         = -1000;
    public static final int ERROR_PARAM                 = -1001;
    public static final int NO_AUTHORITY                = -1002;

    //-------------------- 应用管理 code 定义
    public static final int REGISTER_APP_NAME_NOT_FOUND      = -2000;
    public static final int REGISTER_USER_HAS_NOT_AUTHORITY  = -2001;
    public static final int REGISTER_GROUP_NAME_NOT_FOUND    = -2002;
    public static final int REQUEST_PARAM_INVALID            = -2003;
    public static final int APP_VERSION_NOT_SUPPORT          = -2004;

    //-------------------- 应用分组迁移 code 定义
    public static final int TRANSFER_GROUP_NOT_EXIST         = -2100;
    public static final int TRANSFER_GROUP_NO_AUTHORITY      = -2101;

    // -------------------- Open API 错误 code 定义
    public static final int OPEN_API_REQUEST_ERROR           = -10000;
    public static final int OPEN_API_REQUEST_CHECK_ERROR     = -10001;
    public static final int OPEN_API_SIGNATURE_NOT_SAME      = -10002;
    public static final int OPEN_API_GROUPID_NOT_EXIST       = -10003;
    public static final int OPEN_API_SIGNATURE_TIMEOUT       = -10004;

    //-----------------登录错误定义
    public static final int LOGIN_FAILD                      = -12000;

}
