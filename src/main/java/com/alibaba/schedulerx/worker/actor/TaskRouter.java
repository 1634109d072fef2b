package com.alibaba.schedulerx.worker.actor;

import akka.actor.Props;
import akka.routing.RoundRobinPool;

/**
 * The routers of the task master's actors.
 */
public class TaskRouter {

    public static Props props(int size) {
        return Props.create(TaskActor.class).withRouter(new RoundRobinPool(size));
    }
}
