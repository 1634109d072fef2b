/*
 * Builds a request that fetches the instances of one job, which may be narrowed by status and by
 * start and end timestamps, and is answered by GetJobInstanceListResponse. Each setter keeps its
 * value in a field and also puts it, under the field's name, into the parameter map inherited from
 * BaseRequest.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.GetJobInstanceListResponse;

public class GetJobInstanceListRequest extends BaseRequest<GetJobInstanceListResponse> {

    /**
     * Only jobId carries the not-null rule; status and both timestamps may stay unset.
     */
    @NotNull(message = "jobId can not be null")
    private Long jobId;
    private Integer status;
    private Long startTimestamp;
    private Long endTimestamp;

    @Override
    public Class<GetJobInstanceListResponse> getResponseClass() {
        return GetJobInstanceListResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/instance/getList";
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
        // Calling the setter again overwrites the earlier map entry under the same key.
        super.getParameterMap().put("jobId", jobId);
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
        super.getParameterMap().put("status", status);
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
        // Assigning the field directly would bypass this map entry.
        super.getParameterMap().put("endTimestamp", endTimestamp);
    }
}
