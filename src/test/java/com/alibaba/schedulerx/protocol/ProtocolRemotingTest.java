package com.alibaba.schedulerx.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.protobuf.Message;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import akka.actor.AbstractActor;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.ExtendedActorSystem;
import akka.actor.Props;
import akka.remote.serialization.ProtobufSerializer;
import akka.serialization.SerializationExtension;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

public class ProtocolRemotingTest {

    private static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<Object>();

    private static ActorSystem server;
    private static ActorSystem worker;

    /** Keeps what arrives and sends it back, so the reply crosses the wire too. */
    public static class Recorder extends AbstractActor {
        @Override
        public Receive createReceive() {
            return receiveBuilder().matchAny(msg -> {
                RECEIVED.add(msg);
                getSender().tell(msg, getSelf());
            }).build();
        }
    }

    private static ActorSystem start(String name) {
        Config config = ConfigFactory.parseString(
                "akka.remote.netty.tcp.hostname = \"127.0.0.1\"\nakka.remote.netty.tcp.port = 0")
                .withFallback(ConfigFactory.parseResources("akka-worker.conf"));
        return ActorSystem.create(name, config);
    }

    private static String address(ActorSystem system) {
        return ((ExtendedActorSystem) system).provider().getDefaultAddress().toString();
    }

    @BeforeClass
    public static void startSystems() {
        server = start("server");
        worker = start("worker");
        server.actorOf(Props.create(Recorder.class), "heartbeat");
        worker.actorOf(Props.create(Recorder.class), "job_instance_routing");
    }

    @AfterClass
    public static void stopSystems() throws Exception {
        Await.result(worker.terminate(), Duration.create(10, TimeUnit.SECONDS));
        Await.result(server.terminate(), Duration.create(10, TimeUnit.SECONDS));
    }

    private void assertCrosses(ActorSystem from, String to, Message request) throws Exception {
        assertTrue(SerializationExtension.get(from).findSerializerFor(request) instanceof ProtobufSerializer);
        RECEIVED.clear();
        ActorSelection selection = from.actorSelection(to);
        Object reply = FutureUtils.awaitResult(selection, request, 10);
        Object received = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotSame(request, received);
        assertEquals(request, received);
        assertEquals(request, reply);
    }

    @Test
    public void heartbeatGoesFromWorkerToServer() throws Exception {
        Worker.WorkerHeartBeatRequest request = Worker.WorkerHeartBeatRequest.newBuilder()
                .setVersion("1.0")
                .setGroupId("group-1")
                .setWorkerId("worker-1")
                .addJobInstanceId(7L)
                .addJobInstanceId(8L)
                .setAppGroupId(42L)
                .setLabel("blue")
                .build();
        assertCrosses(worker, address(server) + "/user/heartbeat", request);
    }

    @Test
    public void submitGoesFromServerToWorker() throws Exception {
        Server.ServerSubmitJobInstanceRequest request = Server.ServerSubmitJobInstanceRequest.newBuilder()
                .addWorkers("worker-1@127.0.0.1:1234")
                .setJobId(3L)
                .setJobInstanceId(300L)
                .setExecuteMode("standalone")
                .setJobType("java")
                .setContent("demo.HelloProcessor")
                .setScheduleTime(System.currentTimeMillis())
                .setMaxAttempt(2)
                .addUpstreamData(Common.UpstreamData.newBuilder().setJobName("a").setData("x").build())
                .addUpstreamData(Common.UpstreamData.newBuilder().setJobName("b").setData("y").build())
                .build();
        assertCrosses(server, address(worker) + "/user/job_instance_routing", request);
    }
}
