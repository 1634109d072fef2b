package com.alibaba.schedulerx.worker.discovery;

import akka.actor.ActorSelection;
import akka.actor.ActorSystem;

/**
 * Tracks the active server of one group and exposes actor selections for reaching it. In
 * DefaultServerDiscovery, the getters return null before the first discovered address and again
 * after reset.
 */
public interface ServerDiscovery {

    /**
     * Start the active server discovery
     */
    void start(String namespace, String namespaceSource, String groupId, String appKey) throws Exception;

    /**
     * Stop the active server discovery
     */
    void stop() throws Exception;

    /**
     * Reset settings and use the given actor system
     */
    void reset(ActorSystem actorSystem);

    /**
     * Get address of current active server.
     */
    String getActiveServerAddr();

    /**
     * Actor selection of current active heartbeat actor.
     */
    ActorSelection getActiveHeartBeatActor();

    /**
     * Router of instance status actor.
     */
    ActorSelection getInstanceStatusRouter();

    /**
     * Router of map master actor.
     */
    ActorSelection getMapMasterRouter();

    /**
     * Router of task status actor.
     */
    ActorSelection getTaskStatusRouter();

    /**
     * Router of log actor.
     */
    ActorSelection getLogRouter();

}
