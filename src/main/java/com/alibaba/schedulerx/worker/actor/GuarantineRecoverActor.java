/*
 * Restarts the worker's actor system when Akka remoting reports an association error or that this
 * system was quarantined, at most once per five-minute window; both event types go through one
 * handler.
 */
package com.alibaba.schedulerx.worker.actor;

import akka.actor.UntypedActor;
import akka.remote.AssociationErrorEvent;
import akka.remote.ThisActorSystemQuarantinedEvent;

import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

public class GuarantineRecoverActor extends UntypedActor {

    private static Logger LOGGER = LogFactory.getLogger(GuarantineRecoverActor.class);

    /**
     * Static, so one timestamp is shared by every instance; starting at 0 lets the first event
     * restart at once.
     */
    private static volatile long LAST_AKKA_RESTART_TIME = 0;
    /**
     * 5 * 60000 ms is 300000 ms, five minutes.
     */
    private static int AKKA_RESTART_TIMEOUT             = 5 * 60000;

    @Override
    public void onReceive(Object o) {
        try {
            if (o instanceof AssociationErrorEvent) {
                LOGGER.warn("reveive AssociationErrorEvent, I am was quarantined by " + ((AssociationErrorEvent)o).remoteAddress());
                handleGuarantinedEvent();
            } else if (o instanceof ThisActorSystemQuarantinedEvent) {
                LOGGER.warn("reveive ThisActorSystemQuarantinedEvent, I am was quarantined by " + ((ThisActorSystemQuarantinedEvent)o).remoteAddress());
                handleGuarantinedEvent();
            }
        } catch (Throwable t) {
            // A failed restart is logged here instead of propagating out of onReceive.
            LOGGER.error("", t);
        }
    }

    private synchronized void handleGuarantinedEvent() throws Exception {
        if (System.currentTimeMillis() - LAST_AKKA_RESTART_TIME > AKKA_RESTART_TIMEOUT) { //防止重复触发
            SchedulerxWorker.restartActorSystem();
            // Set only after the restart returns, so if it throws, the next event retries; a
            // restart at t skips an event at t+4 min but not one at t+6 min.
            LAST_AKKA_RESTART_TIME = System.currentTimeMillis();
        }
    }
}
