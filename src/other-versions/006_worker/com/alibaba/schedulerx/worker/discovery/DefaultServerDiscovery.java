/*
 * Tracks which scheduler server leads a group and keeps Akka actor selections pointing at it.
 * start schedules one background task that asks the console over HTTP every five seconds for the
 * leader address and for the full server list. When the leader changes, the task rebuilds the
 * heartbeat, instance-status, map-master and task-status selections for it, and it builds standby
 * heartbeat selections from the remaining servers. The getters read volatile fields written only
 * by that task, so they return null until a poll succeeds, and stop ends the polling.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

public class DefaultServerDiscovery implements ServerDiscovery {

    private static final Logger LOGGER = LogFactory.getLogger(DefaultServerDiscovery.class);

    private static final String ACTIVE_SERVER_QUERY_PATH = "/worker/v1/appgroup/getLeaderAddr";

    private static final String QUERY_THREAD_NAME_FORMAT = "activeServerQueryThread-%d";

    private static final String ALL_USEFUL_SERVER_LIST_QUERY_PATH = "/app/getAppGroupAllServerAddrList.json";

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Last non-blank leader address; null until the first successful query.
     */
    private volatile String activeServerAddr;

    private volatile ActorSelection instanceStatusRouter;

    private volatile ActorSelection mapMasterRouter;

    private volatile ActorSelection taskStatusRouter;

    private volatile ActorSelection heartbeatActor;

    /**
     * Replaced as a whole list on each refresh, never modified in place.
     */
    private volatile List<ActorSelection> standbyServerHeatbeatActors;

    @Override
    public void start(final String groupId, final ActorSystem actorSystem) throws Exception {
        String consoleDomain = ConfigUtil.getWorkerConfig().getString("domainName");
        String namespace = ConfigUtil.getWorkerConfig().getString("schedulerx.namespace");
        String namespaceSource = ConfigUtil.getWorkerConfig().getString("schedulerx.namespace.source");
        // One thread, so polls never overlap; DiscardPolicy silently drops any task the executor
        // rejects.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(1,
            new ThreadFactoryBuilder().setNameFormat(QUERY_THREAD_NAME_FORMAT).build(),
            new ThreadPoolExecutor.DiscardPolicy());
        // Starts at once, then every five seconds; a late run delays the next one rather than
        // overlapping it.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Everything is caught, because an exception escaping a scheduleAtFixedRate task
                // cancels all its later runs.
                try {
                    String activeServer = queryActiveServer(consoleDomain, groupId, namespace, namespaceSource);
                    // A blank or failed query leaves the current leader and selections in place; a
                    // difference only in letter case is not a change.
                    if (StringUtils.isNotBlank(activeServer) && !activeServer.equalsIgnoreCase(activeServerAddr)) {
                        LOGGER.info("activeServerAddr={} change to {}", activeServerAddr, activeServer);
                        // Assigned before the router selections below, since their path helpers
                        // read this field rather than a parameter.
                        activeServerAddr = activeServer;
                        heartbeatActor = actorSystem.actorSelection(getActiveHeartbeatAkkaPath(activeServerAddr));
                        instanceStatusRouter = actorSystem.actorSelection(getServerInstanceStatusRouterAkkaPath());
                        mapMasterRouter = actorSystem.actorSelection(getServerMapMasterRouterAkkaPath());
                        taskStatusRouter = actorSystem.actorSelection(getServerTaskStatusRouterAkkaPath());
                    }

                    List<String> allServerList = queryAllServerList(consoleDomain, groupId, namespace, namespaceSource);
                    if (CollectionUtils.isNotEmpty(allServerList)) {
                        // With a single server the standby list is left as it was, which is null
                        // if no earlier poll found several servers.
                        if (allServerList.size() > 1) {
                            List<String> standbyServerList = Lists.newArrayList();
                            //set standbyServerList
                            for (String server : allServerList) {
                                // Example: servers [a:1, b:2, c:3] with leader b:2 give standby
                                // heartbeats for a:1 and c:3; if no leader is known yet, every
                                // server counts as standby.
                                if (!server.equalsIgnoreCase(activeServerAddr)) {
                                    standbyServerList.add(server);
                                }
                            }
                            //set standbyServerHeatbeatActors
                            List<ActorSelection>  tmp = Lists.newArrayList();
                            for (String standbyServer : standbyServerList) {
                                tmp.add(actorSystem.actorSelection(getActiveHeartbeatAkkaPath(standbyServer)));
                            }

                            // Publishing a fully built list through the volatile field keeps
                            // readers from seeing a half-filled one.
                            standbyServerHeatbeatActors = tmp;
                        }
                    } else {
                        LOGGER.warn("scheduled query server list is empty, groupId={}.", groupId);
                    }

                } catch (Throwable t) {
                    LOGGER.error("scheduled query active server error!", t);
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public String getActiveServerAddr() {
        return activeServerAddr;
    }

    private String getServerInstanceStatusRouterAkkaPath(){
        return "akka.tcp://server@" + activeServerAddr + "/user/instance_status_router";
    }

    private String getServerMapMasterRouterAkkaPath(){
        return "akka.tcp://server@" + activeServerAddr + "/user/map_master_router";

    }

    private String getServerTaskStatusRouterAkkaPath() {
        return "akka.tcp://server@" + activeServerAddr + "/user/task_status_router";
    }

    /**
     * Shared by leader and standby heartbeat selections; the other path helpers use
     * activeServerAddr directly.
     */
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

    /**
     * Adds namespace to the URL when set, and a non-blank namespaceSource only alongside it.
     * Returns null when the request, the parsing or the String cast fails, or when the body parses
     * to null.
     */
    private String queryActiveServer(String domain, String groupId, String namespace, String namespaceSource) {
        String res = null;

        String activeServerQueryUrl;

        if (namespace != null) {
            activeServerQueryUrl = "http://" + domain + ACTIVE_SERVER_QUERY_PATH
                + "?" + "groupId=" + groupId
                + "&" + "namespace=" + namespace;
            if (StringUtils.isNotBlank(namespaceSource)) {
                activeServerQueryUrl += "&namespaceSource=" + namespaceSource;
            }
        } else {
            activeServerQueryUrl = "http://" + domain + ACTIVE_SERVER_QUERY_PATH + "?groupId=" + groupId;
        }

        try {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(activeServerQueryUrl).asJson();
            JSONResult jsonResult = JSON.parseObject(jsonResponse.getBody().toString(), JSONResult.class);
            if (jsonResult != null) {
                res = (String) jsonResult.getData();
            }
        } catch (Throwable e) {
            LOGGER.error("query active server error, url=" + activeServerQueryUrl, e);
        }
        return res;
    }

    /**
     * Collects addresses from the console's JSON array; a null or non-array data field yields an
     * empty list, which the poll logs as a warning.
     */
    private List<String> queryAllServerList(String domain, String groupId, String namespace, String namespaceSource) {
        List<String> res = new ArrayList<String>(3);
        String url;
        if (namespace != null) {
            url = "http://" + domain + ALL_USEFUL_SERVER_LIST_QUERY_PATH
                + "?" + "groupId=" + groupId
                + "&" + "namespace=" + namespace;
            if (StringUtils.isNotBlank(namespaceSource)) {
                url += "&namespaceSource=" + namespaceSource;
            }
        } else {
            url = "http://" + domain + ALL_USEFUL_SERVER_LIST_QUERY_PATH + "?groupId=" + groupId;
        }
        try {
            HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
            JSONResult jsonResult = JSON.parseObject(jsonResponse.getBody().toString(), JSONResult.class);
            if (jsonResult != null) {
                if (jsonResult.getData() != null && jsonResult.getData() instanceof JSONArray) {
                    JSONArray array = (JSONArray) jsonResult.getData();
                    for (Object o : array) {
                        res.add((String) o);
                    }
                }
            }
        } catch (Throwable e) {
            // When the request fails, the list falls back to the leader alone, queried again, or
            // stays empty if that query also fails.
            LOGGER.warn("query server list error", e);
            String active = queryActiveServer(domain, groupId, namespace, namespaceSource);
            if(StringUtils.isNotBlank(active)) {
                res.add(active);
            }
        }
        return res;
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
    public List<ActorSelection> getStandbyServerHeatbeatActors() {
        return standbyServerHeatbeatActors;
    }

}
