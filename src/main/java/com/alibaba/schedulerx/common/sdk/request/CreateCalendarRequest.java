/*
 * Holds a calendar name, year and month-days content for a request answered by
 * CreateCalendarResponse. Its setters only assign fields and add nothing to the parameter map, so
 * the inherited map carries just the base entries.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.CreateCalendarResponse;

public class CreateCalendarRequest extends BaseRequest<CreateCalendarResponse> {

    /**
     * Package-private, as is year, so other classes in this package can read it directly.
     */
    String calendarName;

    Integer year;

    private String monthDaysContent;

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

    @Override
    public Class<CreateCalendarResponse> getResponseClass() {
        return CreateCalendarResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "";
    }
}
