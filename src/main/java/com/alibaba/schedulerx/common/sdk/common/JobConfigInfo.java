package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.schedulerx.common.domain.MapTaskXAttrs;

/**
 * A job's full configuration, as UpdateJobRequest sends it: the base settings plus the job type
 * and its task content. For a "java" job the content is built from className and jarUrl, for
 * every other type content is sent as given.
 */
public class JobConfigInfo extends JobBaseConfig {
    private String jobType;
    private String className;
    private String jarUrl;
    private String content;
    private MapTaskXAttrs mapTaskXAttrs;

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public MapTaskXAttrs getMapTaskXAttrs() {
        return mapTaskXAttrs;
    }

    public void setMapTaskXAttrs(MapTaskXAttrs mapTaskXAttrs) {
        this.mapTaskXAttrs = mapTaskXAttrs;
    }
}
