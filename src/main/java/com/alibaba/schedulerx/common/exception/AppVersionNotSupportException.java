/*
 * Signals that an app group's edition lacks a requested feature, pairing the group id with a
 * constant from the nested enum. The constructor hands that constant to SchedulerxException. The
 * enum supplies three things: one numeric code shared by all constants, a message code built from
 * the constant's name, and a fixed description.
 */
package com.alibaba.schedulerx.common.exception;

import com.alibaba.schedulerx.common.domain.ResponseCode;
import com.alibaba.schedulerx.common.exception.domain.ResultCode;

/**
 * Pairs a feature-level ErrorCode with the app group id it concerns.
 */
public class AppVersionNotSupportException extends SchedulerxException {

    /**
     * Boxed Long, so it may be null, and the setter can replace it after construction.
     */
    private Long appGroupId;

    public AppVersionNotSupportException(ErrorCode errorCode, Long appGroupId) {
        // No args and no cause are passed, so the exception message is the constant's fixed desc.
        super(errorCode);
        this.appGroupId = appGroupId;
    }

    public Long getAppGroupId() {
        return appGroupId;
    }

    public void setAppGroupId(Long appGroupId) {
        this.appGroupId = appGroupId;
    }

    public enum ErrorCode implements ResultCode {
        ALARM_NOT_SUPPORT("基础版仅支持邮件和webhook报警，如需使用其他告警能力，请确认是否将当前应用升级至专业版."),
        EXPORT_NOT_SUPPORT("基础版不支持任务导出，请确认是否将当前应用升级至专业版."),
        IMPORT_NOT_SUPPORT("基础版不支持任务导入，请确认是否将当前应用升级至专业版."),
        BATCH_ENABLE_NOT_SUPPORT("基础版不支持批量启用、批量禁用操作，请确认是否将当前应用升级至专业版."),
        STACK_QUERY_NOT_SUPPORT("基础版不支持查看堆栈，请确认是否将当前应用升级至专业版."),
        LOG_QUERY_NOT_SUPPORT("基础版不支持查看日志，请确认是否将当前应用升级至专业版."),
        WORKFLOW_GRAPH_NOT_SUPPORT("基础版应用不支持查看工作流实例图，请确认是否将当前应用升级至专业版."),
        HTTP_TIMEOUT_NOT_SUPPORT("基础版仅支持Http超时时间小于30s，专业版可支持至120s，请确认是否将当前应用升级至专业版."),
        CONTACT_GROUP_NOT_SUPPORT("基础版不支持绑定联系人组，如需使用，请确认是否将当前应用升级至专业版."),
        ALARM_HISTORY_NOT_SUPPORT("基础版不支持报警历史，如需使用，请确认是否将当前应用升级至专业版.");


        /**
         * Every constant shares -2004, so callers tell them apart by getMessageCode, e.g.
         * "AppVersionNotSupport.EXPORT_NOT_SUPPORT".
         */
        private final int code = ResponseCode.APP_VERSION_NOT_SUPPORT;
        private final String desc;


        ErrorCode(String desc) {
            this.desc = desc;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getMessageCode() {
            // Built from name(), so renaming a constant changes the message code that callers
            // match on.
            return "AppVersionNotSupport." + this.name();
        }

        @Override
        public String getDesc(Object... args) {
            // Any args are ignored and the description is returned as stored, since none of the
            // texts contain placeholders.
            return this.desc;
        }
    }

}
