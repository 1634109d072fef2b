/*
 * Describes the job-list query for /openapi/v1/job/list. Each setter stores its value and also
 * copies it into the inherited parameter map. Replies are read as GetJobInfoListResponse.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.response.GetJobInfoListResponse;

public class GetJobInfoListRequest extends BaseRequest<GetJobInfoListResponse> {

    /**
     * The -1 default lives only in this field; no status entry reaches the parameter map until
     * setStatus runs.
     */
    private Integer status = -1;
    private String jobName;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
        super.getParameterMap().put("status", status);
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
        super.getParameterMap().put("jobName", jobName);
    }

    @Override
    public Class<GetJobInfoListResponse> getResponseClass() {
        return GetJobInfoListResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/list";
    }
}
