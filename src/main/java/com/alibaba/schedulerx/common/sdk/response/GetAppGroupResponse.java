/*
 * Carries one group's data returned in a response: names, description, job and concurrency limits,
 * alarm and metrics settings kept as JSON strings, and current job and instance counts. Every
 * field starts null after the no-argument constructor and is filled only through the setters.
 * equals, hashCode and toString all read the same ten fields through the getters. So two objects
 * with equal field values compare equal, hash alike and print alike. State declared in
 * BaseResponse plays no part in any of them, since none of the three calls its super version.
 */
package com.alibaba.schedulerx.common.sdk.response;

public class GetAppGroupResponse extends BaseResponse{

    /**
     * groupName
     */
    private String appName;

    /**
     * Group description
     */
    private String description;

    /**
     * Maximum number of jobs
     */
    private Integer maxJobs;

    /**
     * groupId
     */
    private String groupId;

    /**
     * Alarm Configuration
     */
    private String alarmJson;

    /**
     *  Monitoring indicator configuration
     */
    private String metricsThresholdJson;

    /**
     * Group Maximum Concurrency
     */
    private Integer maxConcurrency;

    /**
     * Current number of jobs
     */
    private Integer curJobs;

    /**
     * Number of running tasks
     */
    private Integer runningInstanceNum;

    /**
     * Queuing for the number of tasks
     */
    private Integer readyInstanceNum;

    /**
     * Leaves all ten fields null; the setters are the only way values get in.
     */
    public GetAppGroupResponse() { }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public Integer getMaxJobs() {
        return maxJobs;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getAlarmJson() {
        return alarmJson;
    }

    public String getMetricsThresholdJson() {
        return metricsThresholdJson;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public Integer getCurJobs() {
        return curJobs;
    }

    public Integer getRunningInstanceNum() {
        return runningInstanceNum;
    }

    public Integer getReadyInstanceNum() {
        return readyInstanceNum;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMaxJobs(Integer maxJobs) {
        this.maxJobs = maxJobs;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setAlarmJson(String alarmJson) {
        this.alarmJson = alarmJson;
    }

    public void setMetricsThresholdJson(String metricsThresholdJson) {
        this.metricsThresholdJson = metricsThresholdJson;
    }

    public void setMaxConcurrency(Integer maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public void setCurJobs(Integer curJobs) {
        this.curJobs = curJobs;
    }

    public void setRunningInstanceNum(Integer runningInstanceNum) {
        this.runningInstanceNum = runningInstanceNum;
    }

    public void setReadyInstanceNum(Integer readyInstanceNum) {
        this.readyInstanceNum = readyInstanceNum;
    }

    /**
     * Compares field by field and returns false at the first mismatch, so a differing appName ends
     * the check before any later field is read.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        // instanceof also rejects null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof GetAppGroupResponse)) return false;
        final GetAppGroupResponse other = (GetAppGroupResponse) o;
        // Asks the other object, not this one, whether it accepts the comparison. A subclass that
        // overrides canEqual can thus refuse to equal a plain GetAppGroupResponse, keeping
        // a.equals(b) and b.equals(a) in agreement.
        if (!other.canEqual(this)) return false;
        // Values are read through the getters rather than the fields, so a subclass that overrides
        // a getter changes what is compared.
        final Object this$appName = this.getAppName();
        final Object other$appName = other.getAppName();
        // The null-safe rule used for every field: two nulls match, and null against a value
        // fails. Otherwise the value's own equals decides, so the Integer fields compare by value;
        // two separate Integer objects holding 200 match.
        if (this$appName == null ? other$appName != null : !this$appName.equals(other$appName)) return false;
        final Object this$description = this.getDescription();
        final Object other$description = other.getDescription();
        if (this$description == null ? other$description != null : !this$description.equals(other$description))
            return false;
        final Object this$maxJobs = this.getMaxJobs();
        final Object other$maxJobs = other.getMaxJobs();
        if (this$maxJobs == null ? other$maxJobs != null : !this$maxJobs.equals(other$maxJobs)) return false;
        final Object this$groupId = this.getGroupId();
        final Object other$groupId = other.getGroupId();
        if (this$groupId == null ? other$groupId != null : !this$groupId.equals(other$groupId)) return false;
        final Object this$alarmJson = this.getAlarmJson();
        final Object other$alarmJson = other.getAlarmJson();
        if (this$alarmJson == null ? other$alarmJson != null : !this$alarmJson.equals(other$alarmJson)) return false;
        final Object this$metricsThresholdJson = this.getMetricsThresholdJson();
        final Object other$metricsThresholdJson = other.getMetricsThresholdJson();
        if (this$metricsThresholdJson == null ? other$metricsThresholdJson != null : !this$metricsThresholdJson.equals(other$metricsThresholdJson))
            return false;
        final Object this$maxConcurrency = this.getMaxConcurrency();
        final Object other$maxConcurrency = other.getMaxConcurrency();
        if (this$maxConcurrency == null ? other$maxConcurrency != null : !this$maxConcurrency.equals(other$maxConcurrency))
            return false;
        final Object this$curJobs = this.getCurJobs();
        final Object other$curJobs = other.getCurJobs();
        if (this$curJobs == null ? other$curJobs != null : !this$curJobs.equals(other$curJobs)) return false;
        final Object this$runningInstanceNum = this.getRunningInstanceNum();
        final Object other$runningInstanceNum = other.getRunningInstanceNum();
        if (this$runningInstanceNum == null ? other$runningInstanceNum != null : !this$runningInstanceNum.equals(other$runningInstanceNum))
            return false;
        final Object this$readyInstanceNum = this.getReadyInstanceNum();
        final Object other$readyInstanceNum = other.getReadyInstanceNum();
        if (this$readyInstanceNum == null ? other$readyInstanceNum != null : !this$readyInstanceNum.equals(other$readyInstanceNum))
            return false;
        // Reached only when all ten field pairs matched under the rule above.
        return true;
    }

    /**
     * A subclass that adds fields can override this to accept only its own type, so that a plain
     * instance never equals it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof GetAppGroupResponse;
    }

    @Override
    public int hashCode() {
        // Uses the same ten fields as equals, so equal objects always get equal hash codes. A null
        // field contributes 43.
        final int PRIME = 59;
        int result = 1;
        final Object $appName = this.getAppName();
        // Worked example: with appName and description both null, result goes 1*59+43 = 102, then
        // 102*59+43 = 6061. On later fields the int multiplication overflows and wraps silently,
        // so negative results are normal.
        result = result * PRIME + ($appName == null ? 43 : $appName.hashCode());
        final Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        final Object $maxJobs = this.getMaxJobs();
        result = result * PRIME + ($maxJobs == null ? 43 : $maxJobs.hashCode());
        final Object $groupId = this.getGroupId();
        result = result * PRIME + ($groupId == null ? 43 : $groupId.hashCode());
        final Object $alarmJson = this.getAlarmJson();
        result = result * PRIME + ($alarmJson == null ? 43 : $alarmJson.hashCode());
        final Object $metricsThresholdJson = this.getMetricsThresholdJson();
        result = result * PRIME + ($metricsThresholdJson == null ? 43 : $metricsThresholdJson.hashCode());
        final Object $maxConcurrency = this.getMaxConcurrency();
        result = result * PRIME + ($maxConcurrency == null ? 43 : $maxConcurrency.hashCode());
        final Object $curJobs = this.getCurJobs();
        result = result * PRIME + ($curJobs == null ? 43 : $curJobs.hashCode());
        final Object $runningInstanceNum = this.getRunningInstanceNum();
        result = result * PRIME + ($runningInstanceNum == null ? 43 : $runningInstanceNum.hashCode());
        final Object $readyInstanceNum = this.getReadyInstanceNum();
        result = result * PRIME + ($readyInstanceNum == null ? 43 : $readyInstanceNum.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as the text null. The JSON strings appear in
        // full, so the output grows with their size.
        return "GetAppGroupResponse(appName=" + this.getAppName() + ", description=" + this.getDescription() + ", maxJobs=" + this.getMaxJobs() + ", groupId=" + this.getGroupId() + ", alarmJson=" + this.getAlarmJson() + ", metricsThresholdJson=" + this.getMetricsThresholdJson() + ", maxConcurrency=" + this.getMaxConcurrency() + ", curJobs=" + this.getCurJobs() + ", runningInstanceNum=" + this.getRunningInstanceNum() + ", readyInstanceNum=" + this.getReadyInstanceNum() + ")";
    }

}
