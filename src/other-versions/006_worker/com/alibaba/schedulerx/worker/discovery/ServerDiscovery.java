/*
 * Contract for finding the leading scheduler server of a group after start, and for handing out
 * actor selections for its heartbeat, routers and standby heartbeats until stop.
 */
package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

import java.util.List;

public interface ServerDiscovery {
    void start(String groupId, ActorSystem actorSystem) throws Exception;

    void stop() throws Exception;

    String getActiveServerAddr();

    List<ActorSelection> getStandbyServerHeatbeatActors();

    ActorSelection getActiveHeartBeatActor();

    ActorSelection getInstanceStatusRouter();

    ActorSelection getMapMasterRouter();

    ActorSelection getTaskStatusRouter();
}
