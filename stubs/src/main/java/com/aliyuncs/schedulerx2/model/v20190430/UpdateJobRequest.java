/*
 * Stand-in for the maker's OpenAPI model UpdateJobRequest (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient sends it to the console stand-in.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

public class UpdateJobRequest extends JobConfigRequest<UpdateJobResponse> {

    public UpdateJobRequest() {
        super("UpdateJob");
    }

    public void setJobId(Long jobId) {
        putQueryParameter("JobId", jobId);
    }

    @Override
    public Class<UpdateJobResponse> getResponseClass() {
        return UpdateJobResponse.class;
    }
}
