/*
 * Holds the worker's per-group registry as a single enum instance. init stores the namespace and
 * pairs configured group ids with app keys. appendGroupId resolves a group through the console and
 * records its app group id, its parent app group and a per-parent child count, while
 * startServerDiscovery and reset drive the ServerDiscovery obtained for each group. init has to
 * run first, because the later calls read the namespace fields and look up app keys in the map it
 * fills. All maps are concurrent and shared by every caller of INSTANCE.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSystem;

import com.alibaba.schedulerx.common.domain.AppGroupInfo;
import com.alibaba.schedulerx.common.domain.enums.AppVersion;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.google.common.collect.Maps;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.ConsoleUtil;

import java.io.IOException;
import java.util.Map;

/**
 * 工作组信息管理
 */
public enum  GroupManager {

    INSTANCE;

    private String namespace;
    private String namespaceSource;

    /**
     * Filled only by appendGroupId; contains() and reset() treat its keys as the set of registered
     * groups.
     */
    private Map<String, Long> groupId2AppGroupIdMap = Maps.newConcurrentMap();

    /**
     * Counts appendGroupId calls per parent group id; a repeated call for the same child
     * increments the count again.
     */
    private Map<String, Integer> parentGroupId2CountMap = Maps.newConcurrentMap();

    /**
     * Keyed by child group id; it caches the parent's app group so the console is asked only the
     * first time a child is appended.
     */
    private Map<String, AppGroupInfo> groupId2ParentAppGroupMap = Maps.newConcurrentMap();

    /**
     * groupId -> appKey 映射存储，应用当前存活的groupId对应的appKey
     */
    private Map<String, String> groupId2AppKeyMap = Maps.newConcurrentMap();

    private static final Logger LOGGER = LogFactory.getLogger(SchedulerxWorker.class);

    public void init(String namespace, String namespaceSource) {
        this.namespace = namespace;
        this.namespaceSource = namespaceSource;

        String[] groupIdInConfig = ConfigUtil.getWorkerConfig().getStringArray("groupId");
        String[] appKeyInConfig = ConfigUtil.getWorkerConfig().getStringArray("appKey");
        // The two config arrays are paired by index, so they must be non-empty and of equal
        // length; for example, groupId=a,b with appKey=k1 fails here.
        if (groupIdInConfig == null || appKeyInConfig == null || groupIdInConfig.length == 0 || groupIdInConfig.length != appKeyInConfig.length) {
            throw new IllegalArgumentException("Invalid Config, GroupId:" + ConfigUtil.getWorkerConfig().getString("groupId") + " AppKey:" + ConfigUtil.getWorkerConfig().getString("appKey"));
        }
        for (int i = 0; i < groupIdInConfig.length; ++i) {
            groupId2AppKeyMap.put(groupIdInConfig[i], appKeyInConfig[i]);
        }
    }

    public void putGroupId2AppKeyMap(String groupId, String appKey) {
        groupId2AppKeyMap.put(groupId, appKey);
    }

    public String getAppKeyByGroupId(String groupId) {
        return groupId2AppKeyMap.get(groupId);
    }

    public int getCountByParentGroupId(String parentGroupId) {
        if (parentGroupId2CountMap.containsKey(parentGroupId)) {
            return parentGroupId2CountMap.get(parentGroupId);
        }
        return 0;
    }

    public boolean contains(String groupId) {
        return groupId2AppGroupIdMap.containsKey(groupId);
    }

    public AppGroupInfo getParentAppGroup(String groupId) {
        return groupId2ParentAppGroupMap.get(groupId);
    }

    public boolean isAdvancedVersion(String groupId) {
        // Without a recorded parent app group, which appendGroupId supplies, the answer is false.
        AppGroupInfo appGroupInfo = getParentAppGroup(groupId);
        if (appGroupInfo != null){
            return AppVersion.ADVANCED.getKey() == appGroupInfo.getVersion();
        }
        return false;
    }

    public void appendGroupId(String groupId, String parentGroupId) throws IOException {
        long appGroupId = ConsoleUtil.getAppGroupId(groupId, getAppKeyByGroupId(groupId), namespace, namespaceSource);
        // A non-positive id from the console means the group is unknown in this namespace, and
        // nothing is recorded.
        if (appGroupId <= 0) {
            throw new IOException("groupId=" + groupId + " is not exist, namespace=" + namespace);
        }
        groupId2AppGroupIdMap.put(groupId, appGroupId);

        AppGroupInfo parentAppGroup = groupId2ParentAppGroupMap.get(groupId);
        if (parentAppGroup == null) {
            parentAppGroup = ConsoleUtil.getAppGroup(parentGroupId, getAppKeyByGroupId(parentGroupId), namespace, namespaceSource);
            groupId2ParentAppGroupMap.put(groupId, parentAppGroup);
        }

        if (parentGroupId2CountMap.containsKey(parentGroupId)) {
            int count = parentGroupId2CountMap.get(parentGroupId);
            parentGroupId2CountMap.put(parentGroupId, count+1);
        } else {
            parentGroupId2CountMap.put(parentGroupId, 1);
        }
    }

    public Map<String, Long> getGroupId2AppGroupIdMap() {
        return groupId2AppGroupIdMap;
    }

    public void startServerDiscovery(String groupId) throws Exception {
        ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
        discovery.start(namespace, namespaceSource, groupId, getAppKeyByGroupId(groupId));
        LOGGER.info("start ServerDiscovery, namespace={}, namespaceSource={}, groupId={}", namespace, namespaceSource, groupId);
    }

    public void reset(ActorSystem actorSystem) throws Exception {
        // Resets only groups registered through appendGroupId; a group whose discovery was started
        // but never appended is skipped.
        for(String groupId : groupId2AppGroupIdMap.keySet()) {
            ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
            discovery.reset(actorSystem);
        }
    }
}
