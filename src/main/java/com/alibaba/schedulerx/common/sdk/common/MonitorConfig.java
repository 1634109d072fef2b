/*
 * Holds the alarm settings of a job or app group as a plain bean, with no logic beyond its
 * defaults. The app group requests send it as JSON text under the monitorConfig key, the update
 * request can also build it back from that text, and the job update request serializes the one
 * held by its monitor info. Nothing here checks values or ties one flag to another, so any rule
 * between fields lives in the code that reads them.
 */
package com.alibaba.schedulerx.common.sdk.common;

/**
 * The field initializers give defaults: timeout and fail alarms on, failLimitTimes 1, failRate 100,
 * timeout 7200, sendChannel "ding", timeoutKillEnable off. Other primitive flags default to false.
 */
public class MonitorConfig {

    /**
     * timeoutEnable and timeoutKillEnable are set apart; turning kill on does not turn the timeout
     * alarm on.
     */
    private boolean timeoutEnable   = true;
    private boolean failEnable      = true;
    /**
     * No setter checks ranges, so failLimitTimes, failRate, timeout and endEarly accept zero or
     * negative values as given.
     */
    private int failLimitTimes      = 1;
    private int failRate            = 100;
    private boolean missWorkerEnable;
    private long timeout            = 7200;
    private boolean timeoutKillEnable = false;
    /**
     * deadline is stored as raw text and is never parsed or checked against daysOfDeadline, which
     * defaults to 0.
     */
    private String deadline;
    private int daysOfDeadline;
    /**
     * The default is non-null, but setSendChannel(null) replaces it with null.
     */
    private String sendChannel      = "ding";
    private String alarmType;
    private boolean successNotice;
    /**
     * These three Boolean wrappers stay null until set, unlike the primitive flags, so null and
     * false are different states here.
     */
    private Boolean globalNoticeSwitch;
    /**
     * Wrappers get getX accessors while the primitive flags get isX accessors.
     */
    private Boolean webhookIsAtAll;
    private Boolean useNotificationPolicy;
    /**
     * Neither endEarly field appears in toString, so a printed config does not show them.
     */
    private boolean endEarlyEnable;
    /**
     * Defaults to 10 while endEarlyEnable defaults to false.
     */
    private int endEarly = 10;

    public boolean isTimeoutEnable() {
        return timeoutEnable;
    }

    public void setTimeoutEnable(boolean timeoutEnable) {
        this.timeoutEnable = timeoutEnable;
    }

    public boolean isFailEnable() {
        return failEnable;
    }

    public void setFailEnable(boolean failEnable) {
        this.failEnable = failEnable;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeoutKillEnable() {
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

    public int getDaysOfDeadline() {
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

    public boolean isMissWorkerEnable() {
        return missWorkerEnable;
    }

    public void setMissWorkerEnable(boolean missWorkerEnable) {
        this.missWorkerEnable = missWorkerEnable;
    }

    public int getFailLimitTimes() {
        return failLimitTimes;
    }

    public void setFailLimitTimes(int failLimitTimes) {
        this.failLimitTimes = failLimitTimes;
    }

    public int getFailRate() {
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

    public boolean isSuccessNotice() {
        return successNotice;
    }

    public void setSuccessNotice(boolean successNotice) {
        this.successNotice = successNotice;
    }

    /**
     * Assigning the result to a primitive boolean throws NullPointerException while the switch is
     * still unset.
     */
    public Boolean getGlobalNoticeSwitch() {
        return globalNoticeSwitch;
    }

    public void setGlobalNoticeSwitch(Boolean globalNoticeSwitch) {
        this.globalNoticeSwitch = globalNoticeSwitch;
    }

    public Boolean getWebhookIsAtAll() {
        return webhookIsAtAll;
    }

    public void setWebhookIsAtAll(Boolean webhookIsAtAll) {
        this.webhookIsAtAll = webhookIsAtAll;
    }

    public Boolean getUseNotificationPolicy() {
        return useNotificationPolicy;
    }

    public void setUseNotificationPolicy(Boolean useNotificationPolicy) {
        this.useNotificationPolicy = useNotificationPolicy;
    }

    /**
     * Leaving this false keeps endEarly at its stored value; the two are not cleared together.
     */
    public boolean isEndEarlyEnable() {
        return endEarlyEnable;
    }

    public void setEndEarlyEnable(boolean endEarlyEnable) {
        this.endEarlyEnable = endEarlyEnable;
    }

    public int getEndEarly() {
        return endEarly;
    }

    public void setEndEarly(int endEarly) {
        this.endEarly = endEarly;
    }

    /**
     * String fields are wrapped in single quotes, so an unset deadline prints as deadline='null'
     * rather than deadline=null, while unset wrappers print as globalNoticeSwitch=null.
     */
    @Override
    public String toString() {
        // Leaves out endEarlyEnable and endEarly.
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
                ", globalNoticeSwitch=" + globalNoticeSwitch +
                ", webhookIsAtAll=" + webhookIsAtAll +
                ", useNotificationPolicy=" + useNotificationPolicy +
                '}';
    }
}
