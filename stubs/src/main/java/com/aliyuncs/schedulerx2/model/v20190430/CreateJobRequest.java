/*
 * Stand-in for the maker's OpenAPI model CreateJobRequest (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient sends it to the console stand-in.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

public class CreateJobRequest extends JobConfigRequest<CreateJobResponse> {

    public CreateJobRequest() {
        super("CreateJob");
    }

    public void setJobType(String jobType) {
        putQueryParameter("JobType", jobType);
    }

    @Override
    public Class<CreateJobResponse> getResponseClass() {
        return CreateJobResponse.class;
    }
}
