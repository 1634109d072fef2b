/*
 * Fills the inherited parameter map for a Java job. Its "content" entry is JSON text that starts
 * with className and gains jarUrl through setJarUrl. setMapTaskXAttrs stores its attributes as
 * JSON under "xattrs".
 */
package com.alibaba.schedulerx.common.sdk.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.schedulerx.common.domain.ContentType;
import com.alibaba.schedulerx.common.domain.JobType;
import com.alibaba.schedulerx.common.domain.MapTaskXAttrs;

public class JavaJobConfig extends JobBaseConfig {
    private String className;
    private String jarUrl;
    private MapTaskXAttrs mapTaskXAttrs;

    public JavaJobConfig(String className) {
        this.className = className;
        super.getParamMap().put("jobType", JobType.JAVA.getKey());
        JSONObject contentObj = new JSONObject();
        contentObj.put("className", className);
        super.getParamMap().put("content", contentObj.toJSONString());
        super.getParamMap().put("contentType", ContentType.TEXT.getValue());
    }

    public String getClassName() {
        return className;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    /**
     * Parses the current content, adds or overwrites jarUrl, and writes it back, so className is
     * kept. For example, {"className":"A"} becomes {"className":"A","jarUrl":"u"}, and a second
     * call keeps only the newer URL.
     */
    public void setJarUrl(String jarUrl) {
        this.jarUrl = jarUrl;
        JSONObject contentObj = JSON.parseObject((String)super.getParamMap().get("content"));
        contentObj.put("jarUrl", jarUrl);
        super.getParamMap().put("content", contentObj.toJSONString());
    }

    public MapTaskXAttrs getMapTaskXAttrs() {
        return mapTaskXAttrs;
    }

    /**
     * Serialized at call time. Later changes to the same MapTaskXAttrs object reach "xattrs" only
     * if this setter is called again.
     */
    public void setMapTaskXAttrs(MapTaskXAttrs mapTaskXAttrs) {
        this.mapTaskXAttrs = mapTaskXAttrs;
        getParamMap().put("xattrs", JSON.toJSONString(mapTaskXAttrs));
    }
}
