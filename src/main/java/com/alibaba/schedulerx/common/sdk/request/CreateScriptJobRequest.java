/*
 * Builds a request to create a script job, which is sent to the job-create path and answered with
 * a CreateJobResponse. Setting the config copies its parameters into the inherited parameter map,
 * and preRun checks the config before the request is sent.
 */
package com.alibaba.schedulerx.common.sdk.request;

import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.ParamValidate;
import com.alibaba.schedulerx.common.sdk.common.ScriptJobConfig;
import com.alibaba.schedulerx.common.sdk.common.TimeConfig;
import com.alibaba.schedulerx.common.sdk.response.CreateJobResponse;

import org.apache.commons.lang.StringUtils;

public class CreateScriptJobRequest extends BaseRequest<CreateJobResponse>{

    private ScriptJobConfig scriptJobConfig;

    public ScriptJobConfig getScriptJobConfig() {
        return scriptJobConfig;
    }

    /**
     * Passing null throws NullPointerException because getParamMap is called on it. A second call
     * adds or overwrites entries but keeps any keys left from the first config.
     */
    public void setScriptJobConfig(ScriptJobConfig scriptJobConfig) {
        this.scriptJobConfig = scriptJobConfig;
        super.getParameterMap().putAll(scriptJobConfig.getParamMap());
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
        if (scriptJobConfig == null) {
            throw new RequestCheckException("scriptJobConfig is null");
        } else {
            ParamValidate.doValidator(scriptJobConfig);
            // The comparison is case-sensitive, so a mode such as "Standalone" is rejected.
            if (!scriptJobConfig.getExecuteMode().equals("standalone") && !scriptJobConfig.getExecuteMode().equals("broadcast")) {
                throw new RequestCheckException("script job execute mode only support standalone and broadcast");
            }

            // Time types other than CRORN_TYPE and FIXRATE_TYPE pass without an expression check.
            if (scriptJobConfig.getTimeConfig().getTimeType() != TimeConfig.CRORN_TYPE && scriptJobConfig.getTimeConfig().getTimeType() != TimeConfig.FIXRATE_TYPE) {
                return;
            }

            // isBlank rejects null, empty and whitespace-only expressions such as "  ".
            if (StringUtils.isBlank(scriptJobConfig.getTimeConfig().getTimeExpression())) {
                throw new RequestCheckException("cron or fix_rate timeType must set timeExpression");
            }
        }

    }
}
