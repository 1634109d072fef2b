/*
 * Groups a workflow instance's info with its job instance details, job configs and edges. The
 * three lists start empty, so their getters return an empty list rather than null until a setter
 * replaces one. A setter may store null. Getters return the live list, so callers can add items in
 * place.
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.schedulerx.common.domain.Edge;

import java.util.ArrayList;
import java.util.List;

public class WfInstanceDetail {
    private WfInstanceInfo wfInstanceInfo;
    private List<JobInstanceDetail> jobInstanceDetails = new ArrayList<>();
    private List<JobConfigInfo> jobConfigInfos = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    public WfInstanceInfo getWfInstanceInfo() {
        return wfInstanceInfo;
    }

    public void setWfInstanceInfo(WfInstanceInfo wfInstanceInfo) {
        this.wfInstanceInfo = wfInstanceInfo;
    }

    public List<JobInstanceDetail> getJobInstanceDetails() {
        return jobInstanceDetails;
    }

    public void setJobInstanceDetails(List<JobInstanceDetail> jobInstanceDetails) {
        this.jobInstanceDetails = jobInstanceDetails;
    }

    public List<JobConfigInfo> getJobConfigInfos() {
        return jobConfigInfos;
    }

    public void setJobConfigInfos(List<JobConfigInfo> jobConfigInfos) {
        this.jobConfigInfos = jobConfigInfos;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public void setEdges(List<Edge> edges) {
        this.edges = edges;
    }
}
