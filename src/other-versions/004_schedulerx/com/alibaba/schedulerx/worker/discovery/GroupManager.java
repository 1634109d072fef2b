/*
 * Keeps one process-wide registry of the worker's namespace and per-group data. init must run
 * first, because it sets the namespace and the groupId-to-appKey pairs that later calls pass to
 * the console and to server discovery. appendGroupId asks the console for a group's numeric id and
 * parent group, caches both, and counts how many groups were appended under each parent.
 * startServerDiscovery and reset then drive one ServerDiscovery per group from the factory. All
 * maps are concurrent maps.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSystem;

import com.alibaba.schedulerx.common.domain.AppGroupInfo;
import com.alibaba.schedulerx.common.domain.enums.AppVersion;
import com.google.common.collect.Maps;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.ConsoleUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public enum GroupManager {
    INSTANCE;

    private String namespace;
    private String namespaceSource;
    /**
     * key: groupId, value: appGroupId
     */
    private Map<String, Long> groupId2AppGroupIdMap = Maps.newConcurrentMap();
    /**
     * key: parentGroupId, value: count of appended groups
     */
    private Map<String, Integer> parentGroupId2CountMap = Maps.newConcurrentMap();
    /**
     * key: groupId, value: parent AppGroupInfo
     */
    private Map<String, AppGroupInfo> groupId2ParentAppGroupMap = Maps.newConcurrentMap();
    /**
     * key: groupId, value: appKey
     */
    private Map<String, String> groupId2AppKeyMap = Maps.newConcurrentMap();


    private static final Logger LOGGER = LogFactory.getLogger(SchedulerxWorker.class);

    public void init(String namespace, String namespaceSource, List<String> groupIds, List<String> appKeys) {
        this.namespace = namespace;
        this.namespaceSource = namespaceSource;
        // The namespace fields are already set even when this throws. Each groupId is paired with
        // the appKey at the same index, so groups [a,b] with keys [k1] are rejected.
        if (null==groupIds || null==appKeys || groupIds.size()==0 || groupIds.size()!= appKeys.size() ){
            throw new IllegalArgumentException("Invalid Config, GroupId:" + StringUtils.join(groupIds, ",") +
                    " AppKey:" + StringUtils.join(appKeys, ","));
        }
        // Entries are added on top of any existing ones, and a repeated groupId keeps the appKey
        // of its last position.
        for (int i=0; i<groupIds.size(); i++){
            this.groupId2AppKeyMap.put(groupIds.get(i), appKeys.get(i));
        }
    }
    
    public void putGroupId2AppKeyMap(String groupId, String appKey){
        this.groupId2AppKeyMap.put(groupId, appKey);
    }

    public String getAppKeyByGroupId(String groupId){
        return this.groupId2AppKeyMap.get(groupId);
    }

    /**
     * A parent that never had a group appended reads as 0 rather than null.
     */
    public int getCountByParentGroupId(String parentGroupId) {
        if (this.parentGroupId2CountMap.containsKey(parentGroupId)) {
            return this.parentGroupId2CountMap.get(parentGroupId);
        }
        return 0;
    }

    /**
     * Only groups that went through appendGroupId are found here; init alone does not add them.
     */
    public boolean contains(String groupId) {
        return this.groupId2AppGroupIdMap.containsKey(groupId);
    }

    public AppGroupInfo getParentAppGroup(String groupId) {
        return this.groupId2ParentAppGroupMap.get(groupId);
    }

    /**
     * Returns false when no parent info is stored for the group, including when the console lookup
     * returned null.
     */
    public boolean isAdvancedVersion(String groupId) {
        AppGroupInfo appGroupInfo = this.getParentAppGroup(groupId);
        if (appGroupInfo != null) {
            return AppVersion.ADVANCED.getKey() == appGroupInfo.getVersion();
        }
        return false;
    }

    /**
     * The appKey can be null if the group was never registered through init or
     * putGroupId2AppKeyMap. A missing or non-positive console id throws before any map is touched.
     */
    public void appendGroupId(String groupId, String parentGroupId) throws IOException {
        long appGroupId = ConsoleUtil.getAppGroupId(groupId, this.getAppKeyByGroupId(groupId), this.namespace, this.namespaceSource);
        if (appGroupId <= 0L) {
            throw new IOException("groupId=" + groupId + " is not exist, namespace=" + namespace);
        }
        this.groupId2AppGroupIdMap.put(groupId, appGroupId);
        AppGroupInfo parentAppGroup = this.groupId2ParentAppGroupMap.get(parentGroupId);
        // fetch the parent group from the console when it is not cached yet
        if (parentAppGroup == null) {
            parentAppGroup = ConsoleUtil.getAppGroup(parentGroupId, this.getAppKeyByGroupId(parentGroupId), this.namespace, this.namespaceSource);
        }
        // If the console also yields nothing, the group has no parent entry, and isAdvancedVersion
        // answers false for it.
        if (parentAppGroup != null) {
            groupId2ParentAppGroupMap.put(groupId, parentAppGroup);
        }
        // The count goes up on every call, even for a groupId appended before; two appends under
        // parent P give 2.
        if (this.parentGroupId2CountMap.containsKey(parentGroupId)) {
            int count = this.parentGroupId2CountMap.get(parentGroupId);
            this.parentGroupId2CountMap.put(parentGroupId, count + 1);
        } else {
            this.parentGroupId2CountMap.put(parentGroupId, 1);
        }
    }

    /**
     * Returns the live internal map, not a copy, so caller changes show up here.
     */
    public Map<String, Long> getGroupId2AppGroupIdMap() {
        return groupId2AppGroupIdMap;
    }

    public void startServerDiscovery(String groupId) throws Exception {
        ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
        discovery.start(this.namespace, this.namespaceSource, groupId, this.getAppKeyByGroupId(groupId));
        LOGGER.info("start ServerDiscovery, namespace={}, namespaceSource={}, groupId={}", this.namespace, this.namespaceSource, groupId);
    }

    /**
     * Only appended groups are reset, and an exception from one discovery stops the loop for the
     * groups after it.
     */
    public void reset(ActorSystem actorSystem) throws Exception {
        for (String groupId : this.groupId2AppGroupIdMap.keySet()) {
            ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
            discovery.reset(actorSystem);
        }
    }

}
