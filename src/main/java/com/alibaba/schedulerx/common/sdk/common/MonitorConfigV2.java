/*
 * Holds sixteen optional monitoring and alert settings as boxed or String fields, each exposed
 * through one getter and one setter that read and write the field directly with no validation,
 * plus a toString that renders the values. Instances share no state and need no call order; a
 * caller fills the fields it wants and leaves the rest null.
 */
package com.alibaba.schedulerx.common.sdk.common;

/**
 * Every field is a wrapper with no initializer, so each starts null and an unset value is
 * different from false or 0. Unlike MonitorConfig, there is no globalNoticeSwitch.
 */
public class MonitorConfigV2 {

    /**
     * Boolean switches and their numeric limits are independent fields: enabling timeoutEnable
     * leaves timeout null until setTimeout is called, and the same holds for failEnable with
     * failLimitTimes and failRate.
     */
    private Boolean timeoutEnable;
    private Boolean failEnable;
    private Integer failLimitTimes;
    private Integer failRate;
    private Boolean missWorkerEnable;
    private Long timeout;
    private Boolean timeoutKillEnable;
    /**
     * deadline is kept as free text and daysOfDeadline as a separate number; the class never
     * parses either one or relates them to each other.
     */
    private String deadline;
    private Integer daysOfDeadline;
    private String sendChannel;
    private String alarmType;
    private Boolean successNotice;
    private Boolean webhookIsAtAll;
    private Boolean useNotificationPolicy;
    private Boolean endEarlyEnable;
    private Integer endEarly;

    /**
     * The Boolean, Integer and Long getters return null for fields never set. Unboxing that result
     * into a primitive throws NullPointerException.
     */
    public Boolean isTimeoutEnable() {
        return timeoutEnable;
    }

    /**
     * Most setters take primitives, so they cannot reset a field to null. Only webhookIsAtAll,
     * useNotificationPolicy, endEarlyEnable, endEarly and the String fields accept null.
     */
    public void setTimeoutEnable(boolean timeoutEnable) {
        // The primitive argument is autoboxed, so after the first call isTimeoutEnable returns
        // TRUE or FALSE and can no longer report the unset state for this object.
        this.timeoutEnable = timeoutEnable;
    }

    public Boolean isFailEnable() {
        return failEnable;
    }

    public void setFailEnable(boolean failEnable) {
        this.failEnable = failEnable;
    }

    public Long getTimeout() {
        return timeout;
    }

    /**
     * The long argument boxes to Long, so setTimeout(30) makes getTimeout return 30L rather than
     * an Integer, and a caller unboxing the result needs a long.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Boolean isTimeoutKillEnable() {
        return timeoutKillEnable;
    }

    public void setTimeoutKillEnable(boolean timeoutKillEnable) {
        this.timeoutKillEnable = timeoutKillEnable;
    }

    public String getDeadline() {
        return deadline;
    }

    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }

    public Integer getDaysOfDeadline() {
        return daysOfDeadline;
    }

    public void setDaysOfDeadline(int daysOfDeadline) {
        this.daysOfDeadline = daysOfDeadline;
    }

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public Boolean isMissWorkerEnable() {
        return missWorkerEnable;
    }

    public void setMissWorkerEnable(boolean missWorkerEnable) {
        this.missWorkerEnable = missWorkerEnable;
    }

    public Integer getFailLimitTimes() {
        return failLimitTimes;
    }

    public void setFailLimitTimes(int failLimitTimes) {
        this.failLimitTimes = failLimitTimes;
    }

    /**
     * Returns the boxed value; Integer.valueOf caches only -128 to 127, so two configs with
     * failRate 200 hold distinct objects and == between their results is false while equals is
     * true.
     */
    public Integer getFailRate() {
        return failRate;
    }

    public void setFailRate(int failRate) {
        this.failRate = failRate;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public Boolean isSuccessNotice() {
        return successNotice;
    }

    public void setSuccessNotice(boolean successNotice) {
        this.successNotice = successNotice;
    }

    public Boolean getUseNotificationPolicy() {
        return useNotificationPolicy;
    }

    public void setUseNotificationPolicy(Boolean useNotificationPolicy) {
        this.useNotificationPolicy = useNotificationPolicy;
    }

    public Boolean getWebhookIsAtAll() {
        return webhookIsAtAll;
    }

    public void setWebhookIsAtAll(Boolean webhookIsAtAll) {
        this.webhookIsAtAll = webhookIsAtAll;
    }

    public Boolean isEndEarlyEnable() {
        return endEarlyEnable;
    }

    /**
     * Stores the argument as given, including null; endEarly is kept in its own field and is not
     * changed here.
     */
    public void setEndEarlyEnable(Boolean endEarlyEnable) {
        this.endEarlyEnable = endEarlyEnable;
    }

    public Integer getEndEarly() {
        return endEarly;
    }

    public void setEndEarly(Integer endEarly) {
        this.endEarly = endEarly;
    }

    /**
     * String fields are wrapped in single quotes even when null, so an unset deadline prints as
     * deadline='null' while an unset timeout prints as timeout=null.
     */
    @Override
    public String toString() {
        // Uses the same "MonitorConfig{" prefix as MonitorConfig and leaves out endEarlyEnable and
        // endEarly.
        return "MonitorConfig{" +
                "timeoutEnable=" + timeoutEnable +
                ", failEnable=" + failEnable +
                ", failLimitTimes=" + failLimitTimes +
                ", failRate=" + failRate +
                ", missWorkerEnable=" + missWorkerEnable +
                ", timeout=" + timeout +
                ", timeoutKillEnable=" + timeoutKillEnable +
                ", deadline='" + deadline + '\'' +
                ", daysOfDeadline=" + daysOfDeadline +
                ", sendChannel='" + sendChannel + '\'' +
                ", alarmType='" + alarmType + '\'' +
                ", successNotice=" + successNotice +
                ", webhookIsAtAll=" + webhookIsAtAll +
                ", useNotificationPolicy=" + useNotificationPolicy +
                '}';
    }
}
