/*
 * Turns one JobConfigInfo into the flat key-value parameters of a job update call. All the work
 * happens in setJobConfigInfo. It validates the object, then copies identity, execution, content,
 * retry, time and monitor settings into the inherited parameter map, encoding nested structures as
 * JSON strings. The content encoding depends on the job type: java jobs get a JSON object naming
 * the class, and other jobs send their content text as a script. A blank className for java, a
 * missing time config or missing monitor info throws RequestCheckException.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.schedulerx.common.domain.ContentType;
import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.JobConfigInfo;
import com.alibaba.schedulerx.common.sdk.common.ParamValidate;
import com.alibaba.schedulerx.common.sdk.response.UpdateJobResponse;
import org.apache.commons.lang.StringUtils;

public class UpdateJobRequest extends BaseRequest<UpdateJobResponse> {

    private JobConfigInfo jobConfigInfo;

    public JobConfigInfo getJobConfigInfo() {
        return jobConfigInfo;
    }

    /**
     * This is the only place that fills the parameter map, so it must be called with a non-null
     * config before the request is sent. The field is assigned first, so it stays set even when a
     * later check throws and leaves the map partly filled.
     */
    public void setJobConfigInfo(JobConfigInfo jobConfigInfo) {
        this.jobConfigInfo = jobConfigInfo;
        ParamValidate.doValidator(jobConfigInfo);
        getParameterMap().put("jobId", jobConfigInfo.getJobId());
        getParameterMap().put("name", jobConfigInfo.getName());
        getParameterMap().put("description", jobConfigInfo.getDescription());
        getParameterMap().put("executeMode", jobConfigInfo.getExecuteMode());
        // task info
        getParameterMap().put("jobType", jobConfigInfo.getJobType());
        // Only the exact lowercase string java selects this branch; any other value, including
        // Java, is sent with the script content type.
        if (jobConfigInfo.getJobType().equals("java")) {
            getParameterMap().put("contentType", ContentType.TEXT.getValue());
            JSONObject content = new JSONObject();
            // For example, a className of com.demo.MyJob with no jarUrl yields the content
            // {"className":"com.demo.MyJob"}.
            if (StringUtils.isNotBlank(jobConfigInfo.getClassName())) {
                content.put("className", jobConfigInfo.getClassName());
            } else {
                // Thrown after jobType and contentType were already put, so those keys remain in
                // the map.
                throw new RequestCheckException("className can not be blank for java");
            }
            // jarUrl is optional; a blank value leaves the key out of the JSON instead of sending
            // an empty string.
            if (StringUtils.isNotBlank(jobConfigInfo.getJarUrl())) {
                content.put("jarUrl", jobConfigInfo.getJarUrl());
            }
            getParameterMap().put("content", content.toJSONString());
        } else {
            // Non-java jobs pass getContent through unchanged.
            getParameterMap().put("contentType", ContentType.SCRIPT.getValue());
            getParameterMap().put("content", jobConfigInfo.getContent());
        }
        // job params
        getParameterMap().put("description", jobConfigInfo.getDescription());
        getParameterMap().put("parameters", jobConfigInfo.getParameters());
        getParameterMap().put("maxConcurrency", jobConfigInfo.getMaxConcurrency());
        getParameterMap().put("maxAttempt", jobConfigInfo.getMaxAttempt());
        getParameterMap().put("attemptInterval", jobConfigInfo.getAttemptInterval());
        getParameterMap().put("status", jobConfigInfo.getStatus());
        // xattrs is sent only when the config has map task attributes; with a null the key is left
        // out of the map rather than mapped to null.
        if (jobConfigInfo.getMapTaskXAttrs() != null) {
            getParameterMap().put("xattrs", JSON.toJSONString(jobConfigInfo.getMapTaskXAttrs()));
        }
        // A time config is required. ParamValidate above already refuses a missing one, before any
        // key is put.
        if (jobConfigInfo.getTimeConfig() != null) {
            getParameterMap().put("timeType", jobConfigInfo.getTimeConfig().getTimeType());
            getParameterMap().put("timeExpression", jobConfigInfo.getTimeConfig().getTimeExpression());
            getParameterMap().put("calendar",jobConfigInfo.getTimeConfig().getCalendar());
            getParameterMap().put("dataOffset", jobConfigInfo.getTimeConfig().getDataOffset());
            getParameterMap().put("timezone", jobConfigInfo.getTimeConfig().getTimezone());
        } else {
            throw new RequestCheckException("TimeConfig can not be blank");
        }
        if (jobConfigInfo.getJobMonitorInfo() != null) {
            // The two monitor parts are serialized separately, so the server receives two JSON
            // text fields rather than one nested object.
            getParameterMap().put("monitorConfig", JSON.toJSONString(jobConfigInfo.getJobMonitorInfo().getMonitorConfig()));
            getParameterMap().put("contact", JSON.toJSONString(jobConfigInfo.getJobMonitorInfo().getContactInfo()));
        } else {
            throw new RequestCheckException("JobMonitorInfo can not be blank");
        }
        getParameterMap().put("priority", jobConfigInfo.getPriority());
    }

    @Override
    public Class<UpdateJobResponse> getResponseClass() {
        return UpdateJobResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/update";
    }

}
