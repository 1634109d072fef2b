/*
 * Describes when a job runs: a time type from the constants below, plus an expression, calendar,
 * data offset, timezone and start time. Each setter also records its value in paramMap under the
 * field's name. JobBaseConfig.setTimeConfig copies that map once, so values must be set before
 * that call to be carried over.
 */
package com.alibaba.schedulerx.common.sdk.common;

import java.util.HashMap;
import java.util.Map;

public class TimeConfig {

    public static final int CRORN_TYPE = 1;
    public static final int FIXRATE_TYPE = 3;
    public static final int SECOND_DELAY_TYPE = 4;
    public static final int API_TYPE = 100;

    private int timeType = CRORN_TYPE;
    private String timeExpression;
    private String calendar;
    private int dataOffset;
    private String timezone;
    /**
     * Boxed, so it is null until set; setStartTime(null) stores a null value in paramMap.
     */
    private Long startTime;

    private Map<String, Object> paramMap = new HashMap<>();

    /**
     * Routes through setTimeType so the chosen type is also recorded in paramMap.
     */
    public TimeConfig(int timeType) {
        setTimeType(timeType);
    }

    /**
     * timeType keeps CRORN_TYPE here, but paramMap stays empty until a setter runs.
     */
    public TimeConfig() {
    }

    public String getTimeExpression() {
        return timeExpression;
    }

    public void setTimeExpression(String timeExpression) {
        this.timeExpression = timeExpression;
        paramMap.put("timeExpression", timeExpression);
    }

    public String getCalendar() {
        return calendar;
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
        paramMap.put("calendar", calendar);
    }

    public int getDataOffset() {
        return dataOffset;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
        paramMap.put("dataOffset", dataOffset);
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
        paramMap.put("timeType", timeType);
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
        paramMap.put("timezone", timezone);
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
        paramMap.put("startTime", startTime);
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    @Override
    public String toString() {
        // Leaves out timezone, startTime and paramMap.
        return "TimeConfig{" +
                "timeType=" + timeType +
                ", timeExpression='" + timeExpression + '\'' +
                ", calendar='" + calendar + '\'' +
                ", dataOffset=" + dataOffset +
                '}';
    }
}
