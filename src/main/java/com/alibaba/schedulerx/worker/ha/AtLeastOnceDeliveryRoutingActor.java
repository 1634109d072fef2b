package com.alibaba.schedulerx.worker.ha;

import java.util.ArrayList;
import java.util.List;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

/**
 * Spreads the requests to deliver over its AtLeastOnceDeliveryActor children, each with its own
 * persistence id. A child confirms its deliveries itself: the answers go straight to it.
 */
public class AtLeastOnceDeliveryRoutingActor extends UntypedActor {

    private final List<ActorRef> routees = new ArrayList<ActorRef>();

    private int next = 0;

    public static Props props(int size) {
        return Props.create(AtLeastOnceDeliveryRoutingActor.class, size);
    }

    public AtLeastOnceDeliveryRoutingActor(int size) {
        for (int i = 0; i < size; i++) {
            routees.add(getContext().actorOf(Props.create(AtLeastOnceDeliveryActor.class, i), "delivery_" + i));
        }
    }

    @Override
    public void onReceive(Object obj) throws Throwable {
        next = (next + 1) % routees.size();
        routees.get(next).forward(obj, getContext());
    }
}
