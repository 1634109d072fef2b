/*
 * Polls the console every 10 seconds for one group's leader server address and keeps the Akka
 * selections for heartbeat, instance status, map master and task status pointing at that leader.
 * start launches the polling task, which calls queryActiveServer and rebuilds the selections only
 * when the address changes. The getters return whatever the latest poll set, which is null before
 * the first answer and after reset. When the console reports child groups, the poll registers each
 * new child and starts its discovery through GroupManager.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.domain.ResponseCode;
import com.alibaba.schedulerx.common.domain.ScaleGroupResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.util.ConsoleUtil;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * the class is responsible for find leader server
 */
public class DefaultServerDiscovery implements ServerDiscovery {

    private static final Logger LOGGER = LogFactory.getLogger(DefaultServerDiscovery.class);

    private static final String ACTIVE_SERVER_QUERY_PATH     = "/worker/v1/appgroup/getLeaderAddr";

    private static final String SERVER_DISCOVERY_THREAD_NAME = "activeServerDiscoveryThread-";

    /**
     * Runs on a single thread, so polls never overlap, and exceptionCount and the selection
     * updates are touched from one thread.
     */
    private ScheduledExecutorService  scheduledExecutorService;
    private volatile String activeServerAddr;
    private volatile ActorSelection instanceStatusRouter;
    private volatile ActorSelection mapMasterRouter;
    private volatile ActorSelection taskStatusRouter;
    private volatile ActorSelection heartbeatActor;
    @Deprecated
    private volatile List<ActorSelection> standbyServerHeatbeatActors;
    private volatile ActorSystem actorSystem = SchedulerxWorker.actorSystem;
    private GroupManager groupManager = GroupManager.INSTANCE;
    private Configuration conf = ConfigUtil.getWorkerConfig();
    /**
     * Counts consecutive failed queries; it picks the warn or error level in queryActiveServer and
     * returns to zero after any query that completes without throwing.
     */
    private long exceptionCount = 0;

    @Override
    public void start(final String namespace, final String namespaceSource, final String groupId, final String appKey) throws Exception {
        // Captured before any rewrite of domainName, so every later random console pick draws from
        // the originally configured domain.
        final String consoleDomain = conf.getString("domainName");
        // check activeServer every 10s
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder() .setNameFormat(SERVER_DISCOVERY_THREAD_NAME + groupId).build(),
                new ThreadPoolExecutor.DiscardPolicy());

        // With the console list enabled, domainName in the worker configuration is overwritten
        // with a randomly chosen console IP, and each poll reads that key again.
        final boolean enableConsoleList = ConfigUtil.getWorkerConfig().getBoolean("schedulerx.consolelist.enable", false);
        if (enableConsoleList) {
            String consoleIp = ConsoleUtil.getRandomConsoleIp(consoleDomain);
            if (consoleIp != null) {
                conf.setProperty("domainName", consoleIp);
                LOGGER.info("enable consoleList domain={}", consoleIp);
            }
        }
        // The initial delay is 0 and the period is 10 seconds, so the first query runs at once; at
        // a fixed rate, a slow run delays the next one rather than overlapping it.
        scheduledExecutorService.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String domain = ConfigUtil.getWorkerConfig().getString("domainName");
                            String activeServer = queryActiveServer(domain, groupId, appKey, namespace, namespaceSource);
                            // equalsIgnoreCase(null) is false, so after start or reset the first
                            // non-empty answer always counts as a change; an empty answer keeps
                            // the old selections.
                            if (!StringUtils.isEmpty(activeServer) && !activeServer.equalsIgnoreCase(activeServerAddr)) {
                                LOGGER.info("activeServerAddr={} change to {}, actorSystem={}", activeServerAddr, activeServer, actorSystem.provider().getDefaultAddress());
                                // The address is assigned before the selections are built, because
                                // three of the path builders read this field rather than a
                                // parameter.
                                activeServerAddr = activeServer;

                                heartbeatActor = actorSystem.actorSelection(getActiveHeartbeatAkkaPath(activeServerAddr));
                                instanceStatusRouter = actorSystem.actorSelection(getServerInstanceStatusRouterAkkaPath());
                                mapMasterRouter = actorSystem.actorSelection(getServerMapMasterRouterAkkaPath());
                                taskStatusRouter = actorSystem.actorSelection(getServerTaskStatusRouterAkkaPath());
                            } else if (StringUtils.isEmpty(activeServer) && enableConsoleList) {
                                // 换一个consoleIp
                                String consoleIp = ConsoleUtil.getRandomConsoleIp(consoleDomain);
                                // An empty answer with the console list enabled switches to
                                // another console IP for the next run; if the lookup returns null,
                                // the domain stays.
                                if (consoleIp != null) {
                                    conf.setProperty("domainName", consoleIp);
                                    LOGGER.info("domain change from {} to {}", domain, consoleIp);
                                }
                            }
                        } catch (Throwable t) {
                            // queryActiveServer catches its own failures, so this branch handles
                            // errors from the selection rebuild or the console IP lookup, and it
                            // also rotates the console IP when the list is enabled.
                            if (enableConsoleList) {
                                LOGGER.warn("scheduled query active server lost, you can ignore this message if not often.");
                                // 换一个consoleIp
                                String consoleIp = ConsoleUtil.getRandomConsoleIp(consoleDomain);
                                if (consoleIp != null) {
                                    conf.setProperty("domainName", consoleIp);
                                    LOGGER.info("domain change to {}", consoleIp);
                                }
                            } else {
                                LOGGER.warn("scheduled query active server lost, you can ignore this message if not often.");
                            }
                        }
                    }
                },
            0, 10, TimeUnit.SECONDS);
    }

    @Override
    public String getActiveServerAddr() {
        return activeServerAddr;
    }


    private String getServerInstanceStatusRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/instance_status_router";
    }

    private String getServerMapMasterRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/map_master_router";
    }

    private String getServerTaskStatusRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/task_status_router";
    }

    private String getActiveHeartbeatAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/heartbeat";
    }

    @Override
    public ActorSelection getActiveHeartBeatActor() {
        return heartbeatActor;
    }

    @Override
    public void stop() throws Exception {
        scheduledExecutorService.shutdown();
    }

    private String queryActiveServer(String domain, final String groupId, String appKey, String namespace, String namespaceSource) {
        String activeServer = null;
        String activeServerQueryUrl;
        if (namespace != null) {
            activeServerQueryUrl = new StringBuilder()
                .append("http://")
                .append(domain)
                .append(ACTIVE_SERVER_QUERY_PATH)
                .append("?groupId=").append(groupId)
                .append("&namespace=").append(namespace).toString();

            if (StringUtils.isNotBlank(namespaceSource)) {
                activeServerQueryUrl += "&namespaceSource=" + namespaceSource;
            }
        } else {
            activeServerQueryUrl = new StringBuilder()
                .append("http://")
                .append(domain)
                .append(ACTIVE_SERVER_QUERY_PATH)
                .append("?groupId=").append(groupId).toString();
        }
        activeServerQueryUrl += "&enableScale=true";

        try {
            // Only appKey is URL-encoded; a null appKey is sent as an empty parameter.
            activeServerQueryUrl += "&appKey=" + URLEncoder.encode(appKey == null ? "" : appKey, "UTF-8");
            HttpResponse<JsonNode> jsonResponse = Unirest.get(activeServerQueryUrl).asJson();
            JSONResult jsonResult = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
            LOGGER.debug("queryActiveServer url={}, response={}", activeServerQueryUrl, jsonResponse.getBody().toString());
            if (jsonResult != null && jsonResult.isSuccess()) {
                // GROUP_HAS_CHILD means the data is a ScaleGroupResult holding the leader address
                // plus the child group ids and their app keys.
                if (jsonResult.getCode() == ResponseCode.GROUP_HAS_CHILD) {
                    ScaleGroupResult groupResult = JsonUtil.fromJson(jsonResult.getData().toString(), ScaleGroupResult.class);

                    // Set before the child loop, so if registering a child fails, the catch below
                    // still returns this leader address.
                    activeServer = groupResult.getCurrentLeaderAddr();

                    if (CollectionUtils.isNotEmpty(groupResult.getGroupIds())) {
                        for (String childGroup : groupResult.getGroupIds()) {
                            // Each unknown child gets its app key stored first, because
                            // startServerDiscovery and appendGroupId look it up by group id; a
                            // successful appendGroupId then makes contains() true, so later polls
                            // skip that child.
                            if (!groupManager.contains(childGroup)) {
                                groupManager.putGroupId2AppKeyMap(childGroup, groupResult.getGroupIdMap().get(childGroup));
                                groupManager.startServerDiscovery(childGroup);
                                groupManager.appendGroupId(childGroup, groupId);
                            }
                        }
                    }
                } else {
                    // Otherwise the data itself is the leader address string.
                    activeServer = (String) jsonResult.getData();
                }
            }
            // Reached whenever the request and parsing did not throw, even if the result was
            // unsuccessful and null is returned.
            exceptionCount = 0;
        } catch (Throwable e) {
            // Because of the post-increment, the first 10 consecutive failures log a warning, and
            // the 11th onward log an error with the stack trace.
            if (exceptionCount++ < 10) {
                LOGGER.warn("Query active server lost, you can ignore this message if not often, url=" + activeServerQueryUrl);
            } else {
                LOGGER.error("Query active server lost, please check you config, message:{}, url={}",
                    e.getMessage(), activeServerQueryUrl, e);
            }
        }
        return activeServer;
    }

    @Override
    public ActorSelection getInstanceStatusRouter() {
        return instanceStatusRouter;
    }

    @Override
    public ActorSelection getMapMasterRouter() {
        return mapMasterRouter;
    }

    @Override
    public ActorSelection getTaskStatusRouter() {
        return taskStatusRouter;
    }

    @Override
    @Deprecated
    public List<ActorSelection> getStandbyServerHeatbeatActors() {
        return standbyServerHeatbeatActors;
    }

    @Override
    public void reset(ActorSystem actorSystem) {
        // Clearing the address makes the next non-empty poll answer count as a change, which
        // rebuilds all selections on the new actor system.
        this.activeServerAddr = null;
        this.heartbeatActor = null;
        this.instanceStatusRouter = null;
        this.mapMasterRouter = null;
        this.taskStatusRouter = null;
        this.actorSystem = actorSystem;
    }
}
