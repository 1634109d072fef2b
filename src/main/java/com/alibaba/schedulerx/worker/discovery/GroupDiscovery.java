package com.alibaba.schedulerx.worker.discovery;

import java.util.List;

import org.apache.commons.configuration.Configuration;

/**
 * Resolves which group ids this worker binds to; the single-id getGroupId is deprecated in favour
 * of the set.
 */
public interface GroupDiscovery {

    /**
     * 查询本机应该绑定的groupId
     * @param conf
     * @return groupId
     */
    @Deprecated
    String getGroupId(Configuration conf) throws Exception;

    /**
     * 查询本机应该绑定的groupId
     * @param conf
     * @return List{groupId...}
     */
    List<String> getGroupIdSet(Configuration conf) throws Exception;
}
