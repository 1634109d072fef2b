/*
 * Request to create a Java job from a JavaJobConfig set after construction; the config's
 * parameters are merged into the map and preRun checks the config before sending. Three time types
 * require a non-blank expression.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.JavaJobConfig;
import com.alibaba.schedulerx.common.sdk.common.ParamValidate;
import com.alibaba.schedulerx.common.sdk.common.TimeConfig;
import com.alibaba.schedulerx.common.sdk.response.CreateJobResponse;
import org.apache.commons.lang.StringUtils;

public class CreateJavaJobRequest extends BaseRequest<CreateJobResponse> {
    private JavaJobConfig javaJobConfig;

    public JavaJobConfig getJavaJobConfig() {
        return javaJobConfig;
    }

    public void setJavaJobConfig(JavaJobConfig javaJobConfig) {
        this.javaJobConfig = javaJobConfig;
        // Entries merge rather than replace: setting a second config keeps keys of the first that
        // the second lacks. A null config throws NullPointerException here, and the copy does not
        // follow later edits to the config.
        super.getParameterMap().putAll(javaJobConfig.getParamMap());
    }

    @Override
    public Class<CreateJobResponse> getResponseClass() {
        return CreateJobResponse.class;
    }

    @Override
    public String getUrlPath() {
        return "/openapi/v1/job/create";
    }

    @Override
    public void preRun() throws RequestCheckException {
        if (javaJobConfig != null) {
            // Checks the config object itself, not the map copied from it.
            ParamValidate.doValidator(javaJobConfig);
            // time types 1 (cron), 3 (fix_rate) and 4 (second_delay) need an expression
            if (javaJobConfig.getTimeConfig().getTimeType() == TimeConfig.CRORN_TYPE
                || javaJobConfig.getTimeConfig().getTimeType() == TimeConfig.FIXRATE_TYPE
                || javaJobConfig.getTimeConfig().getTimeType() == TimeConfig.SECOND_DELAY_TYPE) {
                if (StringUtils.isBlank(javaJobConfig.getTimeConfig().getTimeExpression())) {
                    throw new RequestCheckException("cron/fix_rate/second_delay timeType must set timeExpression");
                }
            }
        } else {
            // Reached when setJavaJobConfig was never called.
            throw new RequestCheckException("javaJobConfig is null");
        }
    }
}
