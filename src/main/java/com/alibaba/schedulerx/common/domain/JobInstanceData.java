package com.alibaba.schedulerx.common.domain;

/**
 * The result data of an upstream job instance, handed on to the next job of a workflow.
 */
public class JobInstanceData {
    private String jobName;
    private String data;

    public JobInstanceData(String jobName, String data) {
        this.jobName = jobName;
        this.data = data;
    }

    public String getJobName() {
        return jobName;
    }

    public String getData() {
        return data;
    }
}
