/*
 * Builds a request that changes only a job's parameter string. Each setter stores its value and
 * also puts it into the inherited parameter map under the same key. The request targets the job
 * updateParameter path and is answered by UpdateJobResponse.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.sdk.common.NotNull;
import com.alibaba.schedulerx.common.sdk.response.UpdateJobResponse;

public class UpdateJobParameterRequest extends BaseRequest<UpdateJobResponse> {

    /**
     * The annotation holds the message reported when jobId is left null.
     */
    @NotNull(message = "jobId can not be null")
    private Long jobId;

    private String parameter;

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
        super.getParameterMap().put("jobId", jobId);
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
        super.getParameterMap().put("parameter", parameter);
    }

    @Override
    public Class<UpdateJobResponse> getResponseClass() {
        return UpdateJobResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/updateParameter";
    }

}
