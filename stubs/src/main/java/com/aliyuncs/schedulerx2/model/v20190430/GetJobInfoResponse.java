/*
 * Stand-in for the maker's OpenAPI model GetJobInfoResponse (com.aliyuncs.schedulerx2.model.v20190430), with only
 * the members that the program calls; DefaultAcsClient reads it from the console stand-in's answer.
 */
package com.aliyuncs.schedulerx2.model.v20190430;

import com.aliyuncs.AcsResponse;

public class GetJobInfoResponse extends AcsResponse {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private JobConfigInfo jobConfigInfo;

        public JobConfigInfo getJobConfigInfo() {
            return jobConfigInfo;
        }

        public static class JobConfigInfo {

            private Long jobId;
            private String name;

            public Long getJobId() {
                return jobId;
            }

            public String getName() {
                return name;
            }
        }
    }
}
