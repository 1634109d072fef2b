/*
 * Request to create an HTTP job from an HttpJobConfig, sent to the job create path with the
 * config's parameters copied into the map. preRun validates the config and demands a time
 * expression for the two time types that use one.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.HttpJobConfig;
import com.alibaba.schedulerx.common.sdk.common.ParamValidate;
import com.alibaba.schedulerx.common.sdk.common.TimeConfig;
import com.alibaba.schedulerx.common.sdk.response.CreateJobResponse;
import org.apache.commons.lang.StringUtils;

public class CreateHttpJobRequest extends BaseRequest<CreateJobResponse> {
    private HttpJobConfig httpJobConfig;

    public CreateHttpJobRequest(HttpJobConfig httpJobConfig) {
        this.httpJobConfig = httpJobConfig;
        // putAll copies the entries once, so later edits to the config are not seen in the map; a
        // null config throws NullPointerException here.
        super.getParameterMap().putAll(httpJobConfig.getParamMap());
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
        if (httpJobConfig != null) {
            // Validation reads the config object, not the copied map entries.
            ParamValidate.doValidator(httpJobConfig);
            // time types 1 (cron) and 3 (fix_rate) need an expression
            if (httpJobConfig.getTimeConfig().getTimeType() == TimeConfig.CRORN_TYPE
                || httpJobConfig.getTimeConfig().getTimeType() == TimeConfig.FIXRATE_TYPE) {
                if (StringUtils.isBlank(httpJobConfig.getTimeConfig().getTimeExpression())) {
                    throw new RequestCheckException("cron or fix_rate timeType must set timeExpression");
                }
            }
        } else {
            throw new RequestCheckException("httpJobConfig is null");
        }
    }
}
