/*
 * Asks for a job to be rerun over a period, POSTed to "/openapi/v1/job/rerun" with server path
 * "/v1/job/rerun" and answered with RerunJobResponse. All four fields carry NotNull, and every
 * setter copies its value into the parameter map. Three setters use the field name as the key,
 * while the job id goes under a different key.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.RerunJobResponse;

public class RerunJobRequest extends BaseRequest<RerunJobResponse> {

    /**
     * 任务id
     */
    @NotNull(message = "jobId can not be null")
    private Long jobId;

    /**
     * 重跑时间段的开始时间
     */
    @NotNull(message = "startDate can not be null")
    private Long startDate;

    /**
     * 重跑时间段的结束时间
     */
    @NotNull(message = "endDate can not be null")
    private Long endDate;

    /**
     * 业务时间
     */
    @NotNull(message = "dataDateTime can not be null")
    private String dataDateTime;

    public Long getJobId() {
        return jobId;
    }

    /**
     * The job id is sent under the key "id", not "jobId".
     */
    public void setJobId(long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("id", jobId);
    }

    public Long getStartDate() {
        return startDate;
    }

    /**
     * The start and end of the period are Long values stored as given. This class does not require
     * startDate to come before endDate and does not fix their time unit.
     */
    public void setStartDate(Long startDate) {
        this.startDate = startDate;
        super.getParameterMap().put("startDate", startDate);
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
        super.getParameterMap().put("endDate", endDate);
    }

    public String getDataDateTime() {
        return dataDateTime;
    }

    /**
     * The business time is kept as a string, so its format is whatever the caller supplies. It is
     * put into the map unchanged.
     */
    public void setDataDateTime(String dataDateTime) {
        this.dataDateTime = dataDateTime;
        super.getParameterMap().put("dataDateTime", dataDateTime);
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/rerun";
    }

    @Override
    public String getServerUrlPath() {
    	return "/v1/job/rerun";
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public Class<RerunJobResponse> getResponseClass() {
        return RerunJobResponse.class;
    }
}
