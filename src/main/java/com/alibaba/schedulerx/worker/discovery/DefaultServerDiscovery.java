/*
 * Finds the current leader server for a group by polling an HTTP endpoint on the console domain
 * every ten seconds. Whenever the returned address changes, it rebuilds actor selections for the
 * server's heartbeat, instance-status, map-master, task-status and log actors. The polling thread
 * writes the volatile address and selection fields while other threads read them through the
 * getters, so callers can see null before the first successful poll or after reset. start must run
 * before stop, because stop uses the executor that start creates. A reply marking the group as
 * having child groups also starts discovery for each child that GroupManager does not yet hold.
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultServerDiscovery implements ServerDiscovery {

    private static final Logger LOGGER = LogFactory.getLogger(DefaultServerDiscovery.class);


    private static final String ACTIVE_SERVER_QUERY_PATH = "/worker/v1/appgroup/getLeaderAddr";

    private static final String SERVER_DISCOVERY_THREAD_NAME = "activeServerDiscoveryThread-";

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Last leader address seen, compared case-insensitively with each new reply so that selections
     * are rebuilt only on a change; null until the first non-empty reply and again after reset.
     */
    private volatile String activeServerAddr;

    private volatile ActorSelection instanceStatusRouter;

    private volatile ActorSelection mapMasterRouter;

    private volatile ActorSelection taskStatusRouter;

    private volatile ActorSelection heartbeatActor;

    private volatile ActorSelection logActor;

    /**
     * Taken from SchedulerxWorker when the object is built; reset replaces it, and selections
     * built after a later address change use the new system.
     */
    private volatile ActorSystem actorSystem = SchedulerxWorker.actorSystem;

    private GroupManager groupManager = GroupManager.INSTANCE;

    private Configuration conf = ConfigUtil.getWorkerConfig();

    /**
     * Counts consecutive failed queries and is only touched from the single polling thread; it
     * drops back to zero after any query that completes without throwing.
     */
    private long exceptionCount = 0;

    @Override
    public void start(final String namespace, final String namespaceSource, final String groupId, final String appKey) throws Exception {
        // Read before any override, so every later random pick draws from the originally
        // configured domain, not from the console address written back into domainName.
        final String consoleDomain = conf.getString("domainName");
        // One core thread, so polls never overlap; DiscardPolicy silently drops tasks that are
        // rejected, such as those submitted after shutdown, instead of throwing.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1,
                new ThreadFactoryBuilder().setNameFormat(SERVER_DISCOVERY_THREAD_NAME + groupId).build(),
                new ThreadPoolExecutor.DiscardPolicy());
        //enable domain list
        final boolean enableConsoleList = ConfigUtil.getWorkerConfig().getBoolean("schedulerx.consolelist.enable", false);
        // With the console list enabled, one console address is picked before the first poll; if
        // ConsoleUtil returns null, the configured domainName stays in place.
        if (enableConsoleList) {
            String consoleIp = ConsoleUtil.getRandomConsoleIp(consoleDomain);
            if (consoleIp != null) {
                conf.setProperty("domainName", consoleIp);
                LOGGER.info("enable consoleList domain={}", consoleIp);
            }
        }
        // Runs at once and then every 10 seconds; catching every Throwable inside run matters
        // because an exception escaping a fixed-rate task would cancel all later runs.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read again on each run because the console-list branches below rewrite
                    // domainName in the shared worker config.
                    final String domain = ConfigUtil.getWorkerConfig().getString("domainName");
                    String activeServer = queryActiveServer(domain, groupId, appKey, namespace, namespaceSource);
                    // Only a non-empty address that differs from the stored one, ignoring case,
                    // replaces the selections; an empty reply keeps the last known server and its
                    // selections.
                    if (!StringUtils.isEmpty(activeServer) && !activeServer.equalsIgnoreCase(activeServerAddr)) {
                        LOGGER.info("activeServerAddr={} change to {}, actorSystem={}", activeServerAddr, activeServer,
                                actorSystem.provider().getDefaultAddress());
                        // The address is assigned before the selections, so a reader can briefly
                        // see the new address together with the old selections.
                        activeServerAddr = activeServer;
                        heartbeatActor = actorSystem.actorSelection(getServerHeartbeatAkkaPath(activeServerAddr));
                        instanceStatusRouter = actorSystem.actorSelection(getServerInstanceStatusRouterAkkaPath(
                                activeServerAddr));
                        mapMasterRouter = actorSystem.actorSelection(getServerMapMasterRouterAkkaPath(activeServerAddr));
                        taskStatusRouter = actorSystem.actorSelection(getServerTaskStatusRouterAkkaPath(
                                activeServerAddr));
                        logActor = actorSystem.actorSelection(getServerLogAkkaPath(activeServerAddr));
                    } else if (StringUtils.isEmpty(activeServer) && enableConsoleList) {
                        String consoleIp = ConsoleUtil.getRandomConsoleIp(consoleDomain);
                        if (consoleIp != null) {
                            conf.setProperty("domainName", consoleIp);
                            LOGGER.info("domain change from {} to {}", domain, consoleIp);
                        }
                    }
                } catch (Throwable t) {
                    // queryActiveServer catches its own failures, so this handler sees errors
                    // raised outside it, such as while building selections or reading the default
                    // address.
                    if (enableConsoleList) {
                        LOGGER.warn("scheduled query active server lost, you can ignore this message if not often.");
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
        }, 0, 10, TimeUnit.SECONDS);
    }

    @Override
    public String getActiveServerAddr() {
        return activeServerAddr;
    }

    private String getServerInstanceStatusRouterAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/instance_status_router";
    }

    private String getServerMapMasterRouterAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/map_master_router";
    }

    private String getServerTaskStatusRouterAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/task_status_router";
    }

    private String getServerHeartbeatAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/heartbeat";
    }

    private String getServerLogAkkaPath(String serverAddr) {
        return "akka.tcp://server@" + serverAddr + "/user/log";
    }

    @Override
    public ActorSelection getActiveHeartBeatActor() {
        return heartbeatActor;
    }

    @Override
    public void stop() throws Exception {
        // Throws NullPointerException if start was never called; a poll that is already running
        // finishes, and no further runs are started.
        scheduledExecutorService.shutdown();
    }

    private String queryActiveServer(String domain, String groupId, String appKey, String namespace, String namespaceSource) {
        String activeServer = null;
        String activeServerQueryUrl;
        if (namespace != null) {
            activeServerQueryUrl = new StringBuilder()
                    .append("http://").append(domain).append(ACTIVE_SERVER_QUERY_PATH)
                    .append("?groupId=").append(groupId)
                    .append("&namespace=").append(namespace).toString();
            if (StringUtils.isNotBlank(namespaceSource)) {
                activeServerQueryUrl = activeServerQueryUrl + "&namespaceSource=" + namespaceSource;
            }
        } else {
             activeServerQueryUrl = new StringBuilder()
                    .append("http://").append(domain).append(ACTIVE_SERVER_QUERY_PATH)
                    .append("?groupId=").append(groupId).toString();
        }
        // Appended in both branches, so every query carries enableScale=true ahead of appKey.
        activeServerQueryUrl += "&enableScale=true";
        try {
            // the appKey is only added to the request url, logs use the url without it
            String requestUrl = activeServerQueryUrl + "&appKey=" + URLEncoder.encode(appKey == null ? "" : appKey, "UTF-8");
            // Synchronous GET; the JSON body is serialized back to text and mapped onto
            // JSONResult, and a null appKey is sent as an empty value.
            HttpResponse<JsonNode> jsonResponse = Unirest.get(requestUrl)
                    .asJson();
            JSONResult jsonResult = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
            LOGGER.debug("queryActiveServer url={}, response={}", activeServerQueryUrl, jsonResponse.getBody().toString());

            // An unsuccessful or unparsable reply leaves activeServer null, which the polling task
            // treats as no change.
            if (jsonResult != null && jsonResult.isSuccess()) {
                // GROUP_HAS_CHILD carries a ScaleGroupResult holding the leader and the child
                // group ids; any other success code carries the address string itself as data.
                if (jsonResult.getCode() == ResponseCode.GROUP_HAS_CHILD) {
                    ScaleGroupResult groupResult = JsonUtil.fromJson(jsonResult.getData().toString(), ScaleGroupResult.class);
                    activeServer = groupResult.getCurrentLeaderAddr();
                    // start server discovery for scaled child groups that are not managed yet
                    if (CollectionUtils.isNotEmpty(groupResult.getGroupIds())) {
                        for (String childGroup : groupResult.getGroupIds()) {
                            // The contains check keeps a second discovery from starting for a
                            // child that is already managed; the child's appKey is stored before
                            // its discovery starts, and the child is linked to this parent
                            // afterwards.
                            if (!groupManager.contains(childGroup)) {
                                if (groupResult.getGroupIdMap() != null) {
                                    groupManager.putGroupId2AppKeyMap(childGroup, groupResult.getGroupIdMap().get(childGroup));
                                }
                                groupManager.startServerDiscovery(childGroup);
                                groupManager.appendGroupId(childGroup, groupId);
                            }
                        }
                    }
                } else {
                    activeServer = (String) jsonResult.getData();
                }
            }

            // Reached after any reply that parsed without throwing, including an unsuccessful one,
            // so only thrown failures count toward the limit.
            exceptionCount = 0;
        }  catch (Throwable e) {
            // The first 10 consecutive failures log warnings and later ones log errors with the
            // exception; with exceptionCount at 9 a failure warns and sets it to 10, and the next
            // failure compares 10 < 10, which is false, so it logs an error.
            if (exceptionCount++ < 10) {
                LOGGER.warn("Query active server lost, you can ignore this message if not often, url=" + activeServerQueryUrl);
            } else {
                LOGGER.error("Query active server lost, please check you config, message:{}, url={}", e.getMessage(), activeServerQueryUrl, e);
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
    public ActorSelection getLogRouter() {
        return logActor;
    }


    @Override
    public void reset(ActorSystem actorSystem) {
        // Clears the address and selections so the next poll counts as a change and rebuilds every
        // selection on the given actor system; the getters return null until then, and polling
        // keeps running.
        activeServerAddr = null;
        heartbeatActor = null;
        instanceStatusRouter = null;
        mapMasterRouter = null;
        taskStatusRouter = null;
        logActor = null;
        this.actorSystem = actorSystem;
    }
}
