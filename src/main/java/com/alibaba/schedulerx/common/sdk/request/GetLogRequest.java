/*
 * Builds a log query sent by GET to "/openapi/v1/log/get", with server path "/v1/log/get", and
 * typed to read its reply as GetLogResponse. Each setter stores its value in a field and then puts
 * the same value into the parameter map inherited from BaseRequest, under the field's own name. In
 * this class the setters are the only place that map is written. The paging and ordering fields
 * start at 50 lines, offset 0 and reverse true.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetLogResponse;

public class GetLogRequest extends BaseRequest<GetLogResponse> {

    /**
     * 任务id
     */
    private Long jobId;

    /**
     * 任务实例id
     */
    private Long jobInstanceId;

    /**
     * 开始时间，毫秒时间戳
     */
    private Long startTimestamp;

    /**
     * 结束时间，毫秒时间戳
     */
    private Long endTimestamp;

    /**
     * 日志关键词过滤
     */
    private String keyword;

    /**
     * 每页日志行数，默认50行
     */
    private Integer line = 50;

    /**
     * 页偏移量，默认为0
     */
    private Integer offset = 0;

    /**
     * 日志排序(true-倒序，false-顺序)
     */
    private Boolean reverse = true;

    public Long getJobId() {
        return jobId;
    }

    /**
     * Writes the field first and the map entry second. A null id is stored in both as given;
     * whether the map accepts a null value depends on the map that BaseRequest supplies.
     */
    public void setJobId(Long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    public Long getJobInstanceId() {
        return jobInstanceId;
    }

    public void setJobInstanceId(Long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
        super.getParameterMap().put("jobInstanceId", jobInstanceId);
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
        super.getParameterMap().put("startTimestamp", startTimestamp);
    }

    public Long getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(Long endTimestamp) {
        this.endTimestamp = endTimestamp;
        super.getParameterMap().put("endTimestamp", endTimestamp);
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        super.getParameterMap().put("keyword", keyword);
    }

    public Integer getLine() {
        return line;
    }

    /**
     * Replacing the default of 50 here also records "line" in the parameter map. getLine keeps
     * returning 50 until this setter is called.
     */
    public void setLine(Integer line) {
        this.line = line;
        super.getParameterMap().put("line", line);
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
        super.getParameterMap().put("offset", offset);
    }

    public Boolean getReverse() {
        return reverse;
    }

    /**
     * Passing false asks for ascending order, as the field's note says. The Boolean goes into the
     * map as is, so a null can also be passed through.
     */
    public void setReverse(Boolean reverse) {
        this.reverse = reverse;
        super.getParameterMap().put("reverse", reverse);
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/log/get";
    }

    @Override
    public String getServerUrlPath() {
    	return "/v1/log/get";
    }

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    @Override
    public Class<GetLogResponse> getResponseClass() {
        return GetLogResponse.class;
    }
}
