/*
 * Reads the worker's group ids from configuration, and the schedulerx.groupId system property
 * overrides the configured groupId. getGroupIdSet splits the key into values, trims each one and
 * collects them into a set, so duplicates collapse.
 */
package com.alibaba.schedulerx.worker.discovery;

import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;

public class DefaultGroupDiscovery implements GroupDiscovery {

    @Override
    public String getGroupId(Configuration conf) {
        return conf.getString("groupId");
    }

    @Override
    public Set<String> getGroupIdSet(Configuration conf) throws Exception {
        Set<String> groupIdSet = Sets.newHashSet();

        String groupIdProperty = System.getProperty("schedulerx.groupId");
        if(StringUtils.isNotBlank(groupIdProperty)){
            // Writes back into conf, so later reads of groupId see the override.
            conf.setProperty("groupId", groupIdProperty);
        }

        String[] groupIds = conf.getStringArray("groupId");
        for(String groupId: groupIds) {
            groupIdSet.add(groupId.trim());
        }

        return groupIdSet;
    }
}
