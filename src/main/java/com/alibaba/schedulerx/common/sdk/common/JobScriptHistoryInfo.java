package com.alibaba.schedulerx.common.sdk.common;

/**
 * One saved version of a script job, as listed by GetJobScriptHistoryListResponse.
 */
public class JobScriptHistoryInfo {
}
