/*
 * Resolves the worker's group ids, letting the JVM property schedulerx.groupId, or failing that
 * the environment variable schedulerx_groupId, replace the configured groupId value.
 */
package com.alibaba.schedulerx.worker.discovery;

import com.google.common.collect.Lists;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

import java.util.List;

public class DefaultGroupDiscovery implements GroupDiscovery {

    @Override
    public String getGroupId(Configuration conf) {
        return conf.getString("groupId");
    }

    @Override
    public List<String> getGroupIdSet(Configuration conf) throws Exception {
        List<String> groupIdSet = Lists.newArrayList();

        String groupIdProperty = System.getProperty("schedulerx.groupId");

        // 如果-Dschedulerx.groupId未被赋值，则从环境变量schedulerx_groupId获取。
        if (StringUtils.isBlank(groupIdProperty)) {
            groupIdProperty = System
                    .getenv("schedulerx.groupId".replace(".", "_"));
        }

        // 如果配置了系统属性或环境变量，则使用配置的groupId
        if (StringUtils.isNotBlank(groupIdProperty)) {
            // This overwrites groupId in conf itself, so a later getGroupId call on the same conf
            // returns the override too.
            conf.setProperty("groupId", groupIdProperty);
        }

        // With the default list delimiter, a value like "a, b" yields two entries, which the loop
        // trims to "a" and "b".
        String[] groupIds = conf.getStringArray("groupId");
        for (String groupId : groupIds) {
            groupIdSet.add(groupId.trim());
        }
        return groupIdSet;
    }
}
