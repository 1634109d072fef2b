/*
 * Fills the inherited parameter map for an HTTP job with job type HTTP, standalone execute mode,
 * the HttpAttribute as JSON under "content", and the text content type.
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.schedulerx.common.domain.ContentType;
import com.alibaba.schedulerx.common.domain.ExecuteMode;
import com.alibaba.schedulerx.common.domain.HttpAttribute;
import com.alibaba.schedulerx.common.domain.JobType;
import com.alibaba.schedulerx.common.util.JsonUtil;

public class HttpJobConfig extends JobBaseConfig{
    private HttpAttribute httpAttribute;

    public HttpJobConfig(HttpAttribute httpAttribute) {
        this.httpAttribute = httpAttribute;
        super.getParamMap().put("jobType", JobType.HTTP.getKey());
        super.setExecuteMode(ExecuteMode.STANDALONE.getKey());
        super.getParamMap().put("content", JsonUtil.toJson(httpAttribute));
        super.getParamMap().put("contentType", ContentType.TEXT.getValue());
    }

    public HttpAttribute getHttpAttribute() {
        return httpAttribute;
    }

    /**
     * Replaces only the field. The "content" entry keeps the JSON of the attribute passed to the
     * constructor.
     */
    public void setHttpAttribute(HttpAttribute httpAttribute) {
        this.httpAttribute = httpAttribute;
    }
}
