/*
 * Holds the name, year and month-day content for a calendar update, plus an incremental flag, and
 * binds the request to UpdateCalendarResponse as its reply type. The four setters only store their
 * fields.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.UpdateCalendarResponse;

public class UpdateCalendarRequest extends BaseRequest<UpdateCalendarResponse> {

    String calendarName;

    Integer year;

    private String monthDaysContent;

    /**
     * Starts as false, so a request that never calls setIncremental carries false rather than an
     * unset value.
     */
    private boolean incremental = false;

    public String getCalendarName() {
        return calendarName;
    }

    public void setCalendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public String getMonthDaysContent() {
        return monthDaysContent;
    }

    public void setMonthDaysContent(String monthDaysContent) {
        this.monthDaysContent = monthDaysContent;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    @Override
    public Class<UpdateCalendarResponse> getResponseClass() {
        return UpdateCalendarResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "";
    }

}
