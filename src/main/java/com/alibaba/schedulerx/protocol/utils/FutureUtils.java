package com.alibaba.schedulerx.protocol.utils;

import java.util.concurrent.TimeUnit;

import akka.actor.ActorSelection;
import akka.pattern.Patterns;
import akka.util.Timeout;
import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

public class FutureUtils {

    /**
     * Sends message to selection as an ask and waits at most seconds for the reply. A reply that
     * does not come in time throws java.util.concurrent.TimeoutException (an ask timeout is a
     * subclass of it), which is left to the caller.
     */
    public static Object awaitResult(ActorSelection selection, Object message, long seconds) throws Exception {
        Timeout timeout = new Timeout(Duration.create(seconds, TimeUnit.SECONDS));
        Future<Object> future = Patterns.ask(selection, message, timeout);
        return Await.result(future, timeout.duration());
    }
}
