/*
 * Boots a job-scheduling worker process and wires its runtime parts together, whether started from
 * main, from Spring through afterPropertiesSet, or by a direct init call. init gathers settings
 * into the worker Configuration from system properties, a console domain lookup, the console
 * itself and setter calls. It then checks each group id with the console and optionally
 * authenticates. After that it creates the Akka actor system and starts server discovery, actor
 * routers, a 5-second heartbeat and configured timer tasks, in that order. The public static
 * fields expose the actor system, the at-least-once routing actor, the worker address, the user
 * class loader and the started flag. Setters only write Configuration keys, so they have effect
 * only when called before init.
 */
package com.alibaba.schedulerx.worker;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.Props;
import akka.routing.RoundRobinPool;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.IpUtil;
import com.alibaba.schedulerx.common.util.ReflectionUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.alibaba.schedulerx.worker.actor.ContainerActor;
import com.alibaba.schedulerx.worker.actor.JobInstanceActor;
import com.alibaba.schedulerx.worker.actor.LogActor;
import com.alibaba.schedulerx.worker.actor.TaskActor;
import com.alibaba.schedulerx.worker.actor.WorkerHeartbeatActor;
import com.alibaba.schedulerx.worker.discovery.ArmoryResult;
import com.alibaba.schedulerx.worker.discovery.DefaultGroupDiscovery;
import com.alibaba.schedulerx.worker.discovery.GroupDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.exception.DomainInvalidException;
import com.alibaba.schedulerx.worker.exception.DomainNotFoundException;
import com.alibaba.schedulerx.worker.exception.NamespaceNotFoundException;
import com.alibaba.schedulerx.worker.exception.ServerNotFoundException;
import com.alibaba.schedulerx.worker.ha.AtLeastOnceDeliveryRoutingActor;
import com.alibaba.schedulerx.worker.ha.HealthTimeHolder;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.logcollector.LogCleaner;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;
import com.alibaba.schedulerx.worker.master.persistence.H2FilePersistence;
import com.alibaba.schedulerx.worker.monitor.MetricsCollector;
import com.alibaba.schedulerx.worker.security.AliyunAuthenticator;
import com.alibaba.schedulerx.worker.security.Authenticator;
import com.alibaba.schedulerx.worker.timer.AbstractTimerTask;
import com.alibaba.schedulerx.worker.util.ConsoleUtil;
import com.alibaba.schedulerx.worker.util.DiamondUtil;
import com.alibaba.schedulerx.worker.util.SpringContext;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.taobao.spas.sdk.client.SpasSdkClientFacade;
import com.taobao.spas.sdk.client.identity.Credentials;
import com.typesafe.config.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import scala.concurrent.duration.Duration;

/**
 * Spring calls setApplicationContext after bean properties are set and before afterPropertiesSet,
 * so setter values and the spring starter mode are both in the configuration when init runs.
 */
public class SchedulerxWorker implements ApplicationContextAware, InitializingBean {

    private static final Logger LOGGER = LogFactory.getLogger(SchedulerxWorker.class);

    /**
     * Created in init only after all console checks pass. It stays null if init returns early or
     * fails before that point, and it is terminated but not cleared when a later step throws.
     */
    public static ActorSystem actorSystem = null;

    /**
     * Set at the end of initActors; null until that step runs.
     */
    public static ActorRef AtLeastDeliveryRoutingActor = null;

    /**
     * Set true only as the last step of a successful init. Isolation, a ServerNotFoundException or
     * any other failure leave it false, so a later init call runs the whole sequence again.
     */
    public static boolean INITED = false;

    /**
     * Passed to ReflectionUtil when init loads the group discovery and authenticator classes named
     * in config; it is null unless setClassLoader ran before init.
     */
    public static ClassLoader CUSTOMER_CLASS_LOADER = null;

    public static String WORKER_ADDR = null;

    /**
     * Being synchronized together with the INITED check means two concurrent callers cannot both
     * build an actor system: the second waits, then returns if the first succeeded.
     */
    public synchronized void init() throws Exception {
        if (INITED) {
            LOGGER.warn("schedulerx worker has been inited, skip this init");
            return;
        }

        LOGGER.info("Schedulerx Worker starting...");
        Configuration conf = ConfigUtil.getWorkerConfig();
        try {
            // System properties are copied in first, so any -D setting replaces the same key from
            // the config file for every later read of conf.
            initMetaInfoFromSystem(conf);
            /**
             * 根据系统属性/HttpServer/Diamond/配置文件等方式，获取控制台地址.
             */
            initConsoleDomain();
            // The default argument is evaluated eagerly, so getLocalHost and its socket probe run
            // even when hostname is set. That probe needs domainName, which is why
            // initConsoleDomain must come first.
            String host = conf.getString("hostname", getLocalHost());
            // An isolated machine leaves init with no actor system and INITED still false; the
            // finally block still logs the settings.
            if (isolateMachine(host)) {
                return;
            }
            // get groupId set
            String groupDiscoveryClassName = conf.getString("worker.group.discovery", DefaultGroupDiscovery.class.getName());
            GroupDiscovery groupDiscovery = ReflectionUtil.getInstanceByClassName(groupDiscoveryClassName, CUSTOMER_CLASS_LOADER);
            Set<String> groupIdSet = groupDiscovery.getGroupIdSet(conf);
            // This and the other startup exceptions are caught by the Throwable handler below,
            // which logs them rather than propagating them.
            if (groupIdSet.isEmpty()) {
                throw new IOException("please set groupId");
            }
            // initNamespace must precede both the console metadata fetch and checkParameters,
            // since both take its result.
            String namespace = initNamespace();
            initMetaInfoFromConsole(namespace, conf.getString("schedulerx.namespace.source"), groupIdSet);
            checkParameters(conf, namespace);
            // 通过控制台必须校验groupId是否存在，如果不存在则直接退出
            Map<String, Long> groupIdMap = Maps.newHashMap();
            for (String groupId : groupIdSet) {
                // Namespace and source are read back from conf rather than the local variable, so
                // a value the console metadata just set takes effect here.
                long appGroupId = ConsoleUtil.getAppGroupId(groupId, conf.getString("schedulerx.namespace"), conf.getString("schedulerx.namespace.source"));
                // Zero or negative means the console does not know the group. One unknown group
                // aborts the whole start, even if the others are valid.
                if (appGroupId <= 0) {
                    throw new IOException("groupId=" + groupId + " is not exist");
                }
                groupIdMap.put(groupId, appGroupId);
            }

            // Authentication runs only after every group id has been confirmed by the console.
            authenticate(conf, groupIdSet);
            // The worker id becomes the actor system name, and the heartbeat sends it to the
            // servers.
            String workerId = WorkerIdGenerator.get();
            Config akkaConfig = ConfigUtil.getAkkaConfig("akka-worker.conf", host);
            actorSystem = ActorSystem.create(workerId, akkaConfig);
            Address address = actorSystem.provider().getDefaultAddress();
            // host() and port() are Scala Options; get() throws if either is empty, which ends in
            // the Throwable handler.
            WORKER_ADDR = address.host().get() + ":" + address.port().get();
            // Stores the full address string, protocol and system name included, for other readers
            // of the configuration.
            conf.setProperty("akkaPath", address.toString());

            // main turns this on through setEnableBatchWork(true); otherwise it defaults to off,
            // and the H2 file store is set up only when it is on.
            if (conf.getBoolean("batch.work.enable", false)) {
                LOGGER.info("H2FilePersistence initing...");
                initStore(); // 初始化 store
                LOGGER.info("H2FilePersistence inited.");
            }

            LOGGER.info("LogCollector initing...");
            // Needs WORKER_ADDR from above, since the collector key is built from it.
            initLogCollector(WORKER_ADDR); // 初始化 logcollector
            LOGGER.info("LogCollector inited...");

            // Server discovery must be started before the heartbeat, whose runs skip a group while
            // it has no active heartbeat actor.
            initServerDiscovery(actorSystem, groupIdSet);
            LOGGER.info("ServerDiscovery inited.");

            // Each router is created under a fixed top-level name, so initActors can run only once
            // per actor system.
            initActors(actorSystem, workerId);
            LOGGER.info("actors inited.");
            // Starts after the routers exist, using groupIdMap from the console validation loop.
            initHeartBeat(actorSystem, workerId, groupIdMap);
            LOGGER.info("heartbeat inited.");
            // A failing timer task init still terminates the actor system through the catch below.
            initTimerTask(conf);
            LOGGER.info("timer task inited.");

            // Log cleaning is on by default and is skipped only when log.collector.enable is
            // false.
            if (conf.getBoolean("log.collector.enable", true)) {
                LogCleaner logCleaner = LogCollectorFactory.newCleaner();
                logCleaner.init();
            }

            LOGGER.info("Schedulerx Worker started. WorkerConfig" + ConfigUtil.toString(ConfigUtil.getWorkerConfig()));
            INITED = true;
        } catch (ServerNotFoundException e) {
            LOGGER.error("server not found when initializing, please pay attention!!!");
            if (actorSystem != null) {
                actorSystem.terminate();
            }
        } catch (Throwable t) {
            LOGGER.error("Schedulerx Worker error", t);
            if (actorSystem != null) {
                actorSystem.terminate();
            }
        } finally {
            // Runs on success, on failure and on the isolation return, but not on the INITED
            // return, which happens before the try.
            LOGGER.info("namespace:{}, domain:{}, groupId:{} source:{}", conf.getString("schedulerx.namespace"), conf.getString("domainName"),
                conf.getString("groupId"), conf.getString("schedulerx.namespace.source"));
        }
    }

    /**
     * 初始化控制台的domain.
     *
     * @throws Exception
     */
    private void initConsoleDomain() throws Exception {
        /**
         * 说明:
         * 1.系统属性(使用JVM启动参数的方式,java -Dschedulerx.console.domain).
         * 2.从HttpServer获取.
         * 3.从Diamond获取.
         * 4.从ConfigUtil.getWorkerConfig()里取.
         */
        String domain = System.getProperty("schedulerx.console.domain");

        // Each source is tried only while the value so far is blank, so the first non-blank one
        // wins; a -D value, for example, skips the HTTP server, DiamondUtil and config lookups
        // entirely.
        if (StringUtils.isBlank(domain)) {
            domain = ConsoleUtil.getDomainFromHttpServer();
        }
        if (StringUtils.isBlank(domain)) {
            domain = DiamondUtil.getData("com.alibaba.schedulerx.domain");
        }
        if (StringUtils.isBlank(domain)) {
            domain = ConfigUtil.getWorkerConfig().getString("domainName");
        }
        if (StringUtils.isBlank(domain)) {
            throw new DomainNotFoundException("Not found domainName.");
        }
        // A plain substring test: the value must be a bare host, optionally with :port, which is
        // the form getLocalHost splits.
        if (domain.contains("http")) {
            throw new DomainInvalidException("domainName need not http:// only domain eg:console.example");
        }
        // Writing the result back lets later readers of domainName, getLocalHost included, see the
        // resolved value whatever source it came from.
        ConfigUtil.getWorkerConfig().setProperty("domainName", domain);
    }

    /**
     * 获取本机地址，优先使用hsf.server.ip
     *
     * @return
     */
    private String getLocalHost() {

        // Holds host or host:port here, as set by initConsoleDomain just before.
        String domain = ConfigUtil.getWorkerConfig().getString("domainName");

        // An explicit IP system property skips the network probe.
        String localHost = System.getProperty("hsf.server.ip");
        if (StringUtils.isNotBlank(localHost)) {
            return localHost;
        }
        // Connecting a TCP socket to the console lets the OS choose the outbound interface, so the
        // socket's local address is the IP the console will see. try-with-resources closes the
        // socket either way.
        try (Socket socket = new Socket()) {
            // For console.example:8080 this connects to console.example on port 8080; with no
            // colon, port 80 is used.
            if (domain.contains(":")) {
                socket.connect(new InetSocketAddress(domain.split(":")[0],
                    Integer.parseInt(domain.split(":")[1])));
            } else {
                socket.connect(new InetSocketAddress(domain, 80));
            }
            localHost = socket.getLocalAddress().getHostAddress();
        } catch (IOException e) {
            LOGGER.error("get local host error", e);
            localHost = IpUtil.getIPV4Address();
        }
        return localHost;
    }

    private void initMetaInfoFromSystem(Configuration conf) throws Exception {
        // Every system property, JVM defaults included, is copied into conf under its own key,
        // replacing any value already there.
        Properties properties = System.getProperties();
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = it.next();
            Object key = entry.getKey();
            Object value = entry.getValue();
            conf.setProperty(key.toString(), value);
        }
    }

    private void initMetaInfoFromConsole(String namespace, String namespaceSource, Set<String> groupIds) throws Exception {
        /**
         * 从控制台获取元信息
         */
        Map<String, Object> properties = ConsoleUtil.fetchMetaInfoFromConsole(namespace, namespaceSource, groupIds);
        // A null result leaves conf untouched. Otherwise each returned key overwrites the local
        // value, so console settings outrank system properties and files for keys read after this
        // point.
        if (properties != null) {
            Configuration conf = ConfigUtil.getWorkerConfig();
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                conf.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private void initLogCollector(String workerAddr) {
        LogCollector logCollector = LogCollectorFactory.get();
        logCollector.collect("schedulerx_" + workerAddr, "hello schedulerx");
    }

    private String initNamespace() {
        // Precedence is the schedulerx.namespace system property, then tenant.id, then the config
        // value; the winner is written back as is, and checkParameters decides whether a blank one
        // is fatal.
        String namespace = System.getProperty("schedulerx.namespace");
        if (StringUtils.isBlank(namespace)) {
            namespace = System.getProperty("tenant.id");
        }
        if (StringUtils.isBlank(namespace)) {
            namespace = ConfigUtil.getWorkerConfig().getString("schedulerx.namespace");
        }
        ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace", namespace);

        // 初始化namespace source
        String namespaceSource = System.getProperty("schedulerx.namespace.source");
        // The source is replaced only when its system property is set; otherwise the configured or
        // setter value stays.
        if (StringUtils.isNotBlank(namespaceSource)) {
            ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace.source", namespaceSource);
        }
        return namespace;
    }

    private void checkParameters(Configuration conf, String namespace) throws Exception {
        // A blank namespace is fatal only when schedulerx.namespace.enable is true; by default an
        // empty namespace is allowed.
        if (conf.getBoolean("schedulerx.namespace.enable", false) && StringUtils.isBlank(namespace)) {
            throw new NamespaceNotFoundException("Not found namespace.");
        }
    }

    @SuppressWarnings("unchecked")
    private void authenticate(Configuration conf, Set<String> groupIds) throws Exception {
        // Off by default. When on, credentials from the SDK facade are copied into the dauth keys,
        // each only if non-blank, before the authenticator reads conf.
        if (conf.getBoolean("schedulerx.authenticate.enable", false)) {
            Credentials credentials = SpasSdkClientFacade.getCredential();
            if (StringUtils.isNotBlank(credentials.getAccessKey())) {
                conf.setProperty("dauth.accessKey", credentials.getAccessKey());
            }
            if (StringUtils.isNotBlank(credentials.getSecretKey())) {
                conf.setProperty("dauth.secretKey", credentials.getSecretKey());
            }

            // schedulerx.authenticate
            String authenticatorClassName = conf.getString("schedulerx.authenticate", AliyunAuthenticator.class.getName());
            // The authenticator class is configurable and loaded through CUSTOMER_CLASS_LOADER.
            // Its authenticate call gets the full conf and the validated group ids, and any
            // exception it throws aborts init.
            Authenticator authenticator = ReflectionUtil.getInstanceByClassName(authenticatorClassName, CUSTOMER_CLASS_LOADER);
            // A null instance becomes an IOException, so it is reported like the other startup
            // errors.
            if (authenticator == null) {
                throw new IOException("authenticator is null");
            } else {
                authenticator.authenticate(conf, groupIds);
                LOGGER.info("authenticate success.");
            }
        }
    }

    private static void initStore() throws Exception {
        // Called only when batch work is enabled; it creates the tables through the shared
        // persistence instance.
        H2FilePersistence persistence = H2FilePersistence.getInstance();
        persistence.initTable();
    }

    @SuppressWarnings("deprecation")
    private static boolean isolateMachine(String host) {
        Configuration conf = ConfigUtil.getWorkerConfig();
        // getStringArray gives an empty array for an absent key, so an unset list counts as empty.
        List<String> enableUnits = Lists.newArrayList(conf.getStringArray("enable.units"));
        List<String> enableSites = Lists.newArrayList(conf.getStringArray("enable.sites"));
        List<String> disableUnits = Lists.newArrayList(conf.getStringArray("disable.units"));
        List<String> disableSites = Lists.newArrayList(conf.getStringArray("disable.sites"));

        // 如果配置了enableUnits或enableSites，仅当unit或site任意一个在其中时才启动，否则不启动
        if (!enableUnits.isEmpty() || !enableSites.isEmpty()) {
            try {
                String url = "http://armory-api.example/gns/armory/query?ip=" + host;
                HttpResponse<JsonNode> response = Unirest.get(url).asJson();
                // The lookup result for this host's IP is mapped into ArmoryResult by Gson.
                ArmoryResult result = new Gson().fromJson(response.getBody().getObject().toString(), ArmoryResult.class);
                // A failed or empty lookup, like any exception below, counts as not isolated, so
                // the worker starts.
                if (!result.isSuccess() || result.getData() == null) {
                    LOGGER.warn("get armory result failed, ip=" + host);
                    return false;
                }
                String unit = result.getData().getUnit();
                // Drops everything up to the first dot, and a unit without a dot stays whole
                // because indexOf returns -1. For example, unit a.b.c becomes b.c, and with site s
                // the site key is b.c.s.
                String simpleUnit = unit.substring(unit.indexOf(".") + 1);
                String site = simpleUnit + "." + result.getData().getSite();
                // Membership is an exact string match, so enable.sites entries must use the same
                // unit.site form built above.
                if (enableUnits.contains(simpleUnit) || enableSites.contains(site)) {
                    return false;
                } else {
                    LOGGER.warn("init isolated. ip=" + host + ", unit=" + simpleUnit + ", size=" + site);
                    return true;
                }
            } catch (Throwable e) {
                // Any error, a null unit included, returns false so startup continues.
                LOGGER.error("init error, ", e);
                return false;
            }
        } else if (!disableUnits.isEmpty() || !disableSites.isEmpty()) {
            // 如果配置了disableUnits或disableSites，当unit或site任意一个在其中时不启动
            try {
                String url = "http://armory-api.example/gns/armory/query?ip=" + host;
                HttpResponse<JsonNode> response = Unirest.get(url).asJson();
                ArmoryResult result = new Gson().fromJson(response.getBody().getObject().toString(), ArmoryResult.class);
                if (!result.isSuccess() || result.getData() == null) {
                    LOGGER.warn("get armory result failed, ip=" + host);
                    return false;
                }
                String unit = result.getData().getUnit();
                String simpleUnit = unit.substring(unit.indexOf(".") + 1);
                String site = simpleUnit + "." + result.getData().getSite();
                if (disableUnits.contains(simpleUnit) || disableSites.contains(site)) {
                    LOGGER.warn("init isolated. ip=" + host + ", unit=" + simpleUnit + ", size=" + site);
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable e) {
                LOGGER.error("init error, ", e);
                return false;
            }
        }
        // With no lists configured there is no lookup and no isolation.
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void initTimerTask(Configuration conf) throws Exception {
        // Task classes are listed under worker.timer.tasks and created by ReflectionUtil; a null
        // or empty list starts nothing.
        List<AbstractTimerTask> timerTasks = ReflectionUtil.getInstancesByConf(conf, "worker.timer.tasks");

        if (timerTasks != null && !timerTasks.isEmpty()) {
            for (final AbstractTimerTask timerTask : timerTasks) {
                ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        return new Thread(runnable, "Worker-timer-Thread-" + timerTask.getName());
                    }
                });
                // Period and initial delay are in seconds. Each task gets its own single-thread
                // scheduler named after it. init() runs before scheduling, so even with an initial
                // delay of 0 the first run starts after init() has returned.
                timerTask.init();
                // Under scheduleAtFixedRate, a run that throws cancels all later runs, so a task
                // must catch its own exceptions to keep running.
                ses.scheduleAtFixedRate(timerTask, timerTask.getInitialDelay(), timerTask.getPeriod(), TimeUnit.SECONDS);
            }
        }
    }

    private static void initServerDiscovery(ActorSystem actorSystem, Set<String> groupIdSet) throws Exception {
        for (String groupId : groupIdSet) {
            // One discovery per group id, each started on the shared actor system; the heartbeat
            // later looks discovery up again by group id through the factory.
            ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
            discovery.start(groupId, actorSystem);
        }
    }

    private static void initActors(ActorSystem actorSystem, String workerId) throws Exception {
        // Each router is a round-robin pool of N actors on its own dispatcher, with N read from
        // config. The defaults are 2 heartbeat, 128 job instance, 100 log, 256 container and 128
        // task actors.
        int heartbeatActorSize = ConfigUtil.getWorkerConfig().getInt("worker.heartbeat.actor.num", 2);
        actorSystem.actorOf(Props.create(WorkerHeartbeatActor.class).withRouter(new RoundRobinPool(heartbeatActorSize))
            .withDispatcher("akka.actor.thread-dispatcher-heartbeat"), "heartbeat_routing");

        int instanceActorSize = ConfigUtil.getWorkerConfig().getInt("worker.jobinstance.actor.num", 128);
        actorSystem.actorOf(Props.create(JobInstanceActor.class).withRouter(new RoundRobinPool(instanceActorSize))
            .withDispatcher("akka.actor.thread-dispatcher-instance"), "job_instance_routing");

        int logActorSize = ConfigUtil.getWorkerConfig().getInt("worker.log.actor.num", 100);
        actorSystem.actorOf(Props.create(LogActor.class).withRouter(new RoundRobinPool(logActorSize))
            .withDispatcher("akka.actor.thread-dispatcher-log"), "log_routing");

        int containerActorSize = ConfigUtil.getWorkerConfig().getInt("worker.container.actor.num", 256);
        actorSystem.actorOf(Props.create(ContainerActor.class).withRouter(new RoundRobinPool(containerActorSize))
            .withDispatcher("akka.actor.thread-dispatcher-container"), "container_routing");

        int taskActorSize = ConfigUtil.getWorkerConfig().getInt("worker.task.actor.num", 128);
        actorSystem.actorOf(Props.create(TaskActor.class).withRouter(new RoundRobinPool(taskActorSize))
            .withDispatcher("akka.actor.thread-dispatcher-task"), "task_routing");

        // Only this router's reference is stored; its pool size defaults to 100.
        AtLeastDeliveryRoutingActor = actorSystem.actorOf(
            AtLeastOnceDeliveryRoutingActor.props(ConfigUtil.getWorkerConfig().getInt("at.least.once.delivery.actor.num", 100)),
            "at_least_once_delivery_routing");
    }

    private static void initHeartBeat(ActorSystem actorSystem, final String workerId, final Map<String, Long> groupIdMap) {
        // The task master pool supplies the running job instance ids on each tick; version,
        // starter and source are read once, when the schedule is set up.
        final TaskMasterPool masterPool = TaskMasterPool.INSTANCE;
        final Configuration conf = ConfigUtil.getWorkerConfig();
        final Logger heatbeatLogger = LogFactory.getLogger("heartbeat");
        final String version = conf.getString("worker.version");
        // setApplicationContext puts spring under this key for Spring starts; otherwise it
        // defaults to java.
        final String starter = conf.getString("stater.mode", "java");
        final String source = conf.getString("schedulerx.worker.source", "unknown");
        // The first run is immediate, then one runs every 5 seconds on the actor system
        // dispatcher. Each group is handled in turn with a request built fresh on that tick.
        actorSystem.scheduler().schedule(Duration.Zero(), Duration.create(5, TimeUnit.SECONDS), new Runnable() {
            @Override
            public void run() {
                try {
                    for (Map.Entry<String, Long> groupEntry : groupIdMap.entrySet()) {
                        String groupId = groupEntry.getKey();
                        long appGroupId = groupEntry.getValue();
                        ServerDiscovery serverDiscovery = ServerDiscoveryFactory.getDiscovery(groupId);
                        if (serverDiscovery == null || serverDiscovery.getActiveHeartBeatActor() == null) {
                            heatbeatLogger.warn("heartbeatActor is null, can be ignored if not frequently occurs");
                            // Only this group is skipped; groups later in the map still get
                            // their heartbeat on this tick.
                            continue;
                        }
                        ActorSelection heartbeatActor = serverDiscovery.getActiveHeartBeatActor();

                        // Built once per group per tick and sent to the active and standby servers
                        // alike, so all of them see the same instance ids and metrics snapshot.
                        Worker.WorkerHeartBeatRequest request = Worker.WorkerHeartBeatRequest.newBuilder()
                            .setVersion(version)
                            .setGroupId(groupId)
                            .setWorkerId(workerId)
                            .addAllJobInstanceId(masterPool.getInstanceIds())
                            .setMetricsJson(MetricsCollector.getMetricsJsonString())
                            .setStarter(starter)
                            .setAppGroupId(appGroupId)
                            .setSource(source)
                            .build();

                        try {
                            // Waits for the active server's reply with a limit of 5 passed to
                            // FutureUtils. Only a reply resets the server heartbeat time; a
                            // timeout or error is logged and the standby sends still happen.
                            FutureUtils.awaitResult(heartbeatActor, request, 5);
                            HealthTimeHolder.INSTANCE.resetServerHeartbeatTime();
                        } catch (Exception ex) {
                            LOGGER.warn("active server={} lost.", serverDiscovery.getActiveServerAddr(), ex);
                        }
                        // Standbys get tells with no sender, so nothing here waits for or handles
                        // their replies.
                        List<ActorSelection> standbyServerList = serverDiscovery.getStandbyServerHeatbeatActors();
                        if (CollectionUtils.isNotEmpty(standbyServerList)) {
                            for (ActorSelection actor : standbyServerList) {
                                actor.tell(request, null);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // An exception escaping the loop skips the remaining groups until the next
                    // tick.
                    LOGGER.warn("heartbeat error", t);
                }
            }
        }, actorSystem.dispatcher());
    }

    /**
     * Returns the worker Configuration that the setters fill.
     */
    public Configuration getConfig() {
        return ConfigUtil.getWorkerConfig();
    }

    /**
     * user call main directly no spring-context
     *
     * @param args agent conf path
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        try {
            SchedulerxWorker worker = new SchedulerxWorker();
            // Batch work is always enabled for main starts, which makes init set up the H2 store.
            worker.setEnableBatchWork(true);
            // Exactly one argument is read as an agent config path; zero or several arguments skip
            // it and rely on other sources.
            if (args != null && args.length == 1) {
                String agentConfPath = args[0];
                initAgentConf(agentConfPath);
            }
            worker.init();
        } catch (Exception e) {
            // Only exceptions that escape init reach here, since init logs and handles its own
            // startup failures.
            LOGGER.error("Schedulerx worker start error", e);
            System.exit(1);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Publishes the context through SpringContext's static field. The starter mode is filled
        // only if unset, and a matching system property copied in by init would still replace it.
        SpringContext.context = applicationContext;
        if (ConfigUtil.getWorkerConfig().getProperty("stater.mode") == null) {
            ConfigUtil.getWorkerConfig().setProperty("stater.mode", "spring");
        }
        LOGGER.info("set applicationContext to SpringContext");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("initializing bean...");
        // By this point Spring has already applied the bean's property setters, so their values
        // are in config when init runs.
        init();
    }

    public void setDomainName(String domainName) {
        // Fills domainName only when blank, so an earlier value, such as one from the agent file,
        // is kept; initConsoleDomain still prefers system property, HTTP server and DiamondUtil
        // over it.
        if (StringUtils.isBlank(ConfigUtil.getWorkerConfig().getString("domainName"))) {
            ConfigUtil.getWorkerConfig().setProperty("domainName", domainName);
        }
    }

    public void setGroupId(String groupId) {
        // Unlike setDomainName, this replaces any earlier value.
        ConfigUtil.getWorkerConfig().setProperty("groupId", groupId);
    }

    public void setEnableBatchWork(boolean enableBatchWork) {
        ConfigUtil.getWorkerConfig().setProperty("batch.work.enable", enableBatchWork);
    }

    public void setEnableMaxRunningThreshold(int maxRunningThreshold) {
        ConfigUtil.getWorkerConfig().setProperty("map.master.running.threshold", maxRunningThreshold);
    }

    /**
     * 当通过main方法运行的时候，会走这里来初始化一些参数
     *
     * @param agentConfPath agent的配置文件路径，需要通过这个来获取groupId, domain, ram key & secret,endpoint
     */
    private static void initAgentConf(String agentConfPath) {
        Configuration agentConf = ConfigUtil.newConfig(agentConfPath);
        // A file that fails to load is only logged, and startup continues with whatever other
        // sources provide.
        if (agentConf == null) {
            LOGGER.error("load agent conf error, agentConf path:{}", agentConfPath);
            return;
        }

        // Values are copied without any blank check. System properties copied at the start of init
        // replace these keys when set.
        ConfigUtil.getWorkerConfig().setProperty("domainName", agentConf.getProperty("domainName"));
        ConfigUtil.getWorkerConfig().setProperty("groupId", agentConf.getProperty("groupId"));
        ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace", agentConf.getProperty("namespace"));
        ConfigUtil.getWorkerConfig().setProperty("aliyun.accessKey", agentConf.getProperty("aliyunAccessKey"));
        ConfigUtil.getWorkerConfig().setProperty("aliyun.secretKey", agentConf.getProperty("aliyunSecretKey"));
        ConfigUtil.getWorkerConfig().setProperty("address.server.domain", agentConf.getProperty("endpoint"));
        ConfigUtil.getWorkerConfig().setProperty("address.server.port", agentConf.getProperty("endpointPort"));
    }

    public void setEnableUnits(String units) {
        // isolateMachine reads this key back with getStringArray and compares each entry with the
        // simplified unit name.
        ConfigUtil.getWorkerConfig().setProperty("enable.units", units);
    }

    public void setEnableSites(String sites) {
        // Entries must use the unit.site form that isolateMachine builds.
        ConfigUtil.getWorkerConfig().setProperty("enable.sites", sites);
    }

    public void setDisableUnits(String units) {
        // Used by isolateMachine only when both enable lists are empty.
        ConfigUtil.getWorkerConfig().setProperty("disable.units", units);
    }

    public void setDisableSites(String sites) {
        // Entries use the unit.site form and take effect only when both enable lists are empty.
        ConfigUtil.getWorkerConfig().setProperty("disable.sites", sites);
    }

    public void setAliyunAccessKey(String aliyunAccessKey) {
        ConfigUtil.getWorkerConfig().setProperty("aliyun.accessKey", aliyunAccessKey);
    }

    public void setAliyunSecretKey(String aliyunSecretKey) {
        ConfigUtil.getWorkerConfig().setProperty("aliyun.secretKey", aliyunSecretKey);
    }

    public void setHost(String host) {
        ConfigUtil.getWorkerConfig().setProperty("hostname", host);
    }

    public void setClassLoader(ClassLoader userClassLoader) {
        // Must be called before init to have effect, since init uses it when loading the discovery
        // and authenticator classes.
        CUSTOMER_CLASS_LOADER = userClassLoader;
    }

    public void setNamespace(String namespace) {
        // Fills only when blank, so a namespace from the agent file or an earlier call wins;
        // initNamespace still prefers the system properties.
        if (StringUtils.isBlank(ConfigUtil.getWorkerConfig().getString("schedulerx.namespace"))) {
            ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace", namespace);
        }
    }

    public void setNamespaceSource(String namespaceSource) {
        // Replaces any earlier value; initNamespace replaces it again if the source system
        // property is set.
        ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace.source", namespaceSource);
    }

    public void setEndpoint(String endpoint) {
        // Sets the server domain only when none is stored yet, so an endpoint from the agent file
        // is kept.
        if (StringUtils.isBlank((String) ConfigUtil.getWorkerConfig().getProperty("address.server.domain"))) {
            ConfigUtil.getWorkerConfig().setProperty("address.server.domain", endpoint);
        }
    }

    public void setEndpointPort(int endpointPort) {
        // Stored as a String, for example 8080 becomes "8080", and only when no port is set yet.
        if (StringUtils.isBlank((String) ConfigUtil.getWorkerConfig().getProperty("address.server.port"))) {
            ConfigUtil.getWorkerConfig().setProperty("address.server.port", String.valueOf(endpointPort));
        }
    }

}
