/*
 * Stand-in for the scheduling server and its console: a small program for this machine only.
 * Its console answers the worker's HTTP calls, its Akka system "server" holds the actors that the
 * worker talks to, and typed commands on standard input submit job instances to the workers.
 */
package com.alibaba.schedulerx.stub.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import akka.actor.ActorSystem;
import akka.actor.Props;
import scala.concurrent.Await;
import scala.concurrent.duration.Duration;

/**
 * The stand-in server: settings, what it knows of groups, workers and job instances, and its
 * start and stop. main takes the settings file as its first argument (default
 * stubs/server.properties) and then reads commands from standard input.
 */
public class ServerStandIn {

    /**
     * A group of the settings: group.&lt;groupId&gt;.appKey / .appGroupId / .appName / .version.
     */
    public static class Group {
        public String groupId;
        public String appKey = "";
        public long appGroupId;
        public String appName;
        public int version = 1;
    }

    /**
     * A worker of a group, as its heartbeats tell it.
     */
    public static class WorkerEntry {
        public String workerId;
        /** workerId@host:port, the Akka address of the worker's actor system. */
        public String workerIdAddr;
        public String group;
        public long appGroupId;
        public String version;
        public String starter;
        public String label;
        public String metricsJson;
        public List<Long> instanceIds;
        public volatile long lastSeen;
    }

    /**
     * A job instance submitted from here, with what its workers reported.
     */
    public static class InstanceEntry {
        public long instanceId;
        public long jobId;
        public String group;
        public long appGroupId;
        public String jobType;
        public String executeMode;
        public String content;
        public String user;
        public Integer timeType;
        public String timeExpression;
        public long scheduleTime;
        public String masterWorker;
        public List<String> workers;
        public volatile String status = "SUBMITTED";
        public volatile String result = "";
        public volatile String progress = "";
    }

    final Properties settings;
    final Map<String, Group> groups = new LinkedHashMap<String, Group>();
    /** group + "|" + workerIdAddr → worker */
    final Map<String, WorkerEntry> workers = new ConcurrentHashMap<String, WorkerEntry>();
    final Map<Long, InstanceEntry> instances = new ConcurrentHashMap<Long, InstanceEntry>();
    /** job id → designated workers (workerIdAddr, workerId, host or host:port) */
    final Map<Long, Set<String>> designatedWorkers = new ConcurrentHashMap<Long, Set<String>>();
    final TaskStore taskStore = new TaskStore();
    final String akkaHost;
    final int akkaPort;
    final long workerTimeoutMillis;
    volatile PrintStream out = System.out;
    ActorSystem actorSystem;
    private ConsoleHttp console;
    private Commands commands;
    private K8sCluster k8sCluster;

    public ServerStandIn(Properties settings) {
        this.settings = settings;
        this.akkaHost = settings.getProperty("akka.host", "127.0.0.1");
        this.akkaPort = Integer.parseInt(settings.getProperty("akka.port", "2552"));
        this.workerTimeoutMillis = 1000L * Integer.parseInt(settings.getProperty("worker.timeout.seconds", "30"));
        for (String key : settings.stringPropertyNames()) {
            int last = key.lastIndexOf('.');
            if (!key.startsWith("group.") || last <= "group.".length()) {
                continue;
            }
            String groupId = key.substring("group.".length(), last);
            Group group = groups.get(groupId);
            if (group == null) {
                group = new Group();
                group.groupId = groupId;
                group.appName = groupId;
                groups.put(groupId, group);
            }
            String value = settings.getProperty(key).trim();
            String field = key.substring(last + 1);
            if ("appKey".equals(field)) {
                group.appKey = value;
            } else if ("appGroupId".equals(field)) {
                group.appGroupId = Long.parseLong(value);
            } else if ("appName".equals(field)) {
                group.appName = value;
            } else if ("version".equals(field)) {
                group.version = Integer.parseInt(value);
            }
        }
    }

    /**
     * Starts the Akka system "server" with its actors, then the console.
     */
    public void start() throws Exception {
        Config config = ConfigFactory.parseString("akka.remote.log-remote-lifecycle-events = off")
            .withFallback(ConfigUtil.getAkkaConfig("akka-worker.conf", akkaHost, akkaPort));
        actorSystem = ActorSystem.create("server", config);
        actorSystem.actorOf(Props.create(ServerActors.Heartbeat.class, this), "heartbeat");
        actorSystem.actorOf(Props.create(ServerActors.InstanceStatusRouter.class, this), "instance_status_router");
        actorSystem.actorOf(Props.create(ServerActors.TaskStatusRouter.class, this), "task_status_router");
        actorSystem.actorOf(Props.create(ServerActors.MapMasterRouter.class, this), "map_master_router");
        actorSystem.actorOf(Props.create(ServerActors.Log.class, this), "log");
        console = new ConsoleHttp(this, settings.getProperty("console.host", "127.0.0.1"),
            Integer.parseInt(settings.getProperty("console.port", "8080")));
        console.start();
        commands = new Commands(this);
        if (Boolean.parseBoolean(settings.getProperty("k8s.enable", "false"))) {
            k8sCluster = new K8sCluster(settings.getProperty("k8s.host", "127.0.0.1"),
                Integer.parseInt(settings.getProperty("k8s.port", "0")));
            k8sCluster.start();
            if (Boolean.parseBoolean(settings.getProperty("k8s.hello", "false"))) {
                k8sCluster.createHelloPod();
            }
            out.println("k8s stand-in cluster: master " + k8sCluster.getMasterUrl() + " (worker: -Dkubernetes.master="
                + k8sCluster.getMasterUrl() + " -Dkubernetes.auth.tryKubeConfig=false"
                + " -Dkubernetes.auth.tryServiceAccount=false)");
        }
        out.println("server stand-in: console http://" + console.address() + ", akka.tcp://server@" + akkaHost
            + ":" + akkaPort + ", groups " + groups.keySet() + ". Type help for commands.");
    }

    public void stop() throws Exception {
        if (k8sCluster != null) {
            k8sCluster.stop();
        }
        if (console != null) {
            console.stop();
        }
        if (actorSystem != null) {
            Await.ready(actorSystem.terminate(), Duration.create(10, TimeUnit.SECONDS));
        }
    }

    /**
     * Runs one command line (see help); false after quit.
     */
    public boolean execute(String line) {
        return commands.execute(line);
    }

    /**
     * The master URL of the stand-in cluster; null when k8s.enable is not true.
     */
    public String getK8sMasterUrl() {
        return k8sCluster == null ? null : k8sCluster.getMasterUrl();
    }

    public Map<Long, InstanceEntry> getInstances() {
        return instances;
    }

    public List<WorkerEntry> getWorkers() {
        return new ArrayList<WorkerEntry>(workers.values());
    }

    ConsoleHttp getConsole() {
        return console;
    }

    public TaskStore getTaskStore() {
        return taskStore;
    }

    public void setOut(PrintStream out) {
        this.out = out;
    }

    boolean isLive(WorkerEntry worker) {
        return System.currentTimeMillis() - worker.lastSeen <= workerTimeoutMillis;
    }

    /**
     * The workers of a group (by group id or, when appGroupId &gt; 0, by app group id) whose last
     * heartbeat is recent.
     */
    List<WorkerEntry> liveWorkers(String groupId, long appGroupId) {
        List<WorkerEntry> result = new ArrayList<WorkerEntry>();
        for (WorkerEntry worker : workers.values()) {
            boolean inGroup = appGroupId > 0 ? worker.appGroupId == appGroupId : worker.group.equals(groupId);
            if (inGroup && isLive(worker)) {
                result.add(worker);
            }
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        String path = args.length > 0 ? args[0] : "stubs/server.properties";
        Properties settings = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
        try {
            settings.load(reader);
        } finally {
            reader.close();
        }
        final ServerStandIn standIn = new ServerStandIn(settings);
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!standIn.execute(line)) {
                standIn.stop();
                return;
            }
        }
        // Without standard input (started in the background) the stand-in runs until it is stopped.
        standIn.out.println("standard input closed; the stand-in runs until it is stopped");
        Await.ready(standIn.actorSystem.whenTerminated(), Duration.Inf());
    }
}
