/*
 * Reply holding a list of JobScriptHistoryInfo records. The list is null until set, and the
 * accessors pass it along without copying.
 */
package com.alibaba.schedulerx.common.sdk.response;

import com.alibaba.schedulerx.common.sdk.common.JobScriptHistoryInfo;

import java.util.List;

public class GetJobScriptHistoryListResponse extends BaseResponse {

    private List<JobScriptHistoryInfo> jobScriptHistoryInfos;

    public List<JobScriptHistoryInfo> getJobScriptHistoryInfos() {
        return jobScriptHistoryInfos;
    }

    public void setJobScriptHistoryInfos(List<JobScriptHistoryInfo> jobScriptHistoryInfos) {
        this.jobScriptHistoryInfos = jobScriptHistoryInfos;
    }

}
