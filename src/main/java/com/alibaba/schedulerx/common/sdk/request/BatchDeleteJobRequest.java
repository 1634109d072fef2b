/*
 * Request to delete several jobs at once, sent by the inherited GET method to the job batch-delete
 * path; the id list travels as one JSON string.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.BatchDeleteJobResponse;
import com.alibaba.schedulerx.common.util.JsonUtil;

import java.util.List;

public class BatchDeleteJobRequest extends BaseRequest<BatchDeleteJobResponse> {
    @NotNull(message = "jobIdList can not be null")
    private List<Long> jobIdList;

    public List<Long> getJobIdList() {
        return jobIdList;
    }

    public void setJobIdList(List<Long> jobIdList) {
        this.jobIdList = jobIdList;
        // The JSON is built at call time, so later changes to the same list do not alter the map
        // entry.
        super.getParameterMap().put("jobIdJson", JsonUtil.toJson(jobIdList));
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/batchDelete";
    }

    @Override
    public Class<BatchDeleteJobResponse> getResponseClass() {
        return BatchDeleteJobResponse.class;
    }
}
