/*
 * Fills the inherited parameter map for a script job with a caller-given job type, the script
 * content and the script content type. Each setter updates both its field and the matching map
 * entry, so the two stay in step.
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.schedulerx.common.domain.ContentType;

public class ScriptJobConfig extends JobBaseConfig{
    private String jobType;
    private String content;

    public ScriptJobConfig(String jobType, String content) {
        this.jobType = jobType;
        this.content = content;
        super.getParamMap().put("jobType", jobType);
        super.getParamMap().put("content", content);
        super.getParamMap().put("contentType", ContentType.SCRIPT.getValue());
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
        super.getParamMap().put("jobType", jobType);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        super.getParamMap().put("content", content);
    }
}
