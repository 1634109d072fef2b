/*
 * Error codes 1000 through 1007, each paired with a Chinese message for responses.
 */
package com.alibaba.schedulerx.common.domain.enums;

public enum  ResponseCodeEnum {

    /**
     * 参数校验失败
     */
    PARAM_CHECK_ERROR(1000, "参数校验失败"),
    /**
     * 对象不存在
     */
    NOT_EXIST(1001, "对象不存在"),
    /**
     * 系统错误
     */
    SYSTEM_ERROR(1002, "系统错误"),
    /**
     * 无权限
     */
    AUTHORIZE_PERMISSION_ERROR(1003, "无权限授权资源"),

    /**
     * 不支持子账号
     */
    APP_GROUP_CREATE_PERMISSION_ERROR(1004, "仅支持主账号创建分组"),

    /**
     * job不存在错误
     */
    JOB_NOT_EXIST(1005, "任务不存在"),

    /**
     * job执行记录不存在
     */
    JOB_INSTANCE_NOT_EXIST(1006, "任务实例不存在"),

    /**
     * app 不存在
     */
    APP_GROUP_NOT_EXIST(1007, "应用不存在")


    ;

    /**
     * Not final, and both fields have public setters. Because an enum constant is one shared
     * instance, a setter call changes that code or message for every user in the JVM.
     */
    private int code;
    private String message;

    ResponseCodeEnum(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
