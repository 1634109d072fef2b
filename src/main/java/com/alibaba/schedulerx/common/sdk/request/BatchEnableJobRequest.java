/*
 * Request to enable a batch of jobs, identified by a JSON array of job ids placed in the parameter
 * map and sent with the inherited GET method.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.BatchEnableJobResponse;
import com.alibaba.schedulerx.common.util.JsonUtil;

import java.util.List;

public class BatchEnableJobRequest extends BaseRequest<BatchEnableJobResponse> {
    @NotNull(message = "jobIdList can not be null")
    private List<Long> jobIdList;

    public List<Long> getJobIdList() {
        return jobIdList;
    }

    public void setJobIdList(List<Long> jobIdList) {
        this.jobIdList = jobIdList;
        // Replaces any earlier jobIdJson entry; the string reflects the list as it is at this
        // call.
        super.getParameterMap().put("jobIdJson", JsonUtil.toJson(jobIdList));
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/batchEnable";
    }

    @Override
    public Class<BatchEnableJobResponse> getResponseClass() {
        return BatchEnableJobResponse.class;
    }

}
