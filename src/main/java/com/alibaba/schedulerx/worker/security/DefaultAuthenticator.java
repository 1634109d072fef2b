/*
 * Checks the worker's groups with the console in one form POST to the host in domainName, sending
 * the groups, their app keys and the namespace. It throws AuthenticateException when the call
 * fails or the console does not answer with success.
 */
package com.alibaba.schedulerx.worker.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.worker.discovery.GroupManager;
import com.alibaba.schedulerx.worker.exception.AuthenticateException;
import com.mashape.unirest.http.Unirest;

/**
 * Asks the console whether each group exists and the app key given for it is the group's.
 */
public class DefaultAuthenticator implements Authenticator {

    private static final String AUTHENTICATE_URL = "/worker/v1/appgroup/authenticate";

    @Override
    public void authenticate(Configuration config, String namespace, String namespaceSource, List<String> groupIds)
        throws AuthenticateException {
        List<String> appKeys = new ArrayList<String>();
        for (String groupId : groupIds) {
            // A group without an app key adds an empty string, so both lists keep the same
            // positions: groups g1,g2 with only g1 keyed as k1 send groups=g1,g2 and appKeys=k1,
            // with the second key left empty.
            appKeys.add(StringUtils.defaultString(GroupManager.INSTANCE.getAppKeyByGroupId(groupId)));
        }
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("groups", StringUtils.join(groupIds, ","));
        fields.put("appKeys", StringUtils.join(appKeys, ","));
        fields.put("namespace", namespace);
        if (StringUtils.isNotBlank(namespaceSource)) {
            fields.put("namespaceSource", namespaceSource);
        }
        String url = "http://" + config.getString("domainName") + AUTHENTICATE_URL;
        JSONResult result;
        try {
            // A failed request or an unreadable body becomes an AuthenticateException holding the
            // url and the cause's message.
            result = JsonUtil.fromJson(Unirest.post(url).fields(fields).asString().getBody(), JSONResult.class);
        } catch (Exception e) {
            throw new AuthenticateException("authenticate groups " + groupIds + " failed, url=" + url + ", " + e.getMessage());
        }
        // An empty answer counts as a refusal, the same as an answer without success.
        if (result == null || !result.isSuccess()) {
            throw new AuthenticateException("authenticate groups " + groupIds + " refused: "
                + (result == null ? "no answer" : result.getMessage()));
        }
    }
}
