/*
 * Fixed result codes implementing ResultCode, each carrying a code string plus English and Chinese
 * messages exposed through the three getters, all set once in the constructor.
 */
package com.alibaba.schedulerx.common.domain;

public enum CommonResultCode implements ResultCode {
    /**
     * Only SUCCESS uses a numeric-looking code; the others use upper-case identifiers.
     */
    SUCCESS("200", "SUCCESS", "成功"),
    SYSTEM_ERROR("SYSTEM_ERROR", "Sorry, system something wrong. Please contact with developer.", "系统异常，请联系开发人员。"),
    NOT_SUPPORT("NOT_SUPPORT", "Sorry, not support this function.", "对不起，暂时不支持该功能。"),
    CHANGE_FREE_ERROR("CHANGE_FREE_ERROR", "Sorry, changefree system something wrong. Please try later.", "changefree系统异常，请稍后重试。"),
    NO_AVAILABLE_SERVER_ERROR("NO_AVAILABLE_SERVER_ERROR", "Sorry, no available SchedulerX server. Please contact with administrators.", "没有可用的schedulerx服务器，请联系管理员。"),
    /**
     * Its code string is HAS_NO_PERMISSION rather than the constant name, so match on getCode, not
     * name().
     */
    NO_PERMISSION("HAS_NO_PERMISSION", "Has no permission, please contact with administrators.", "该资源没有权限，需要进行授权."),
    /**
     * Both messages contain a %s placeholder, so they read as format templates rather than
     * finished text.
     */
    INVALID_PARAMETERS("INVALID_PARAMETERS", "Invalid parameters: %s", "参数无效：%s");

    private final String code;
    private final String desc;
    private final String cnDesc;

    private CommonResultCode(String code, String desc, String cnDesc) {
        this.code = code;
        this.desc = desc;
        this.cnDesc = cnDesc;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String getDesc() {
        return this.desc;
    }

    @Override
    public String getCnDesc() {
        return this.cnDesc;
    }

}
