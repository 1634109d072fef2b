package com.alibaba.schedulerx.worker.discovery;

import org.apache.commons.configuration.Configuration;

import java.util.List;

/**
 * Supplies the group id and app key lists taken from the given configuration.
 */
public interface GroupDiscovery {

    List<String> getGroupIdList(Configuration conf) throws Exception;

    List<String> getAppKeyList(Configuration conf) throws Exception;

    /**
     * return true if use system.property to find groupIds
     */
    boolean isSystemProperty();
}
