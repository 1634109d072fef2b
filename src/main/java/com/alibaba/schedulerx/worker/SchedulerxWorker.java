/*
 * Boots a scheduling worker, either from main or as a Spring bean, whose setApplicationContext and
 * afterPropertiesSet run before init. init gathers settings into the shared worker configuration
 * from system properties, setters, the console and other sources. It resolves the console domain,
 * checks machine isolation, loads group ids and the namespace, and authenticates. It then starts
 * an Akka actor system with routed actor pools, starts server discovery per group, and schedules a
 * five-second heartbeat. Static fields hold the actor system, its address, the INITED flag and the
 * heartbeat timeout counter. Repeated heartbeat timeouts to a reachable server trigger an
 * asynchronous actor system restart.
 */
package com.alibaba.schedulerx.worker;

import akka.actor.ActorRef;
import akka.actor.ActorSelection;
import akka.actor.ActorSystem;
import akka.actor.Address;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.dispatch.OnComplete;
import akka.remote.AssociationErrorEvent;
import akka.remote.ThisActorSystemQuarantinedEvent;
import akka.routing.RoundRobinPool;

import com.alibaba.schedulerx.common.monitor.MetricsCollector;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.IpUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.ReflectionUtil;
import com.alibaba.schedulerx.protocol.Worker;
import com.alibaba.schedulerx.protocol.utils.FutureUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ProtocolMessageEnum;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import javassist.compiler.JvstCodeGen;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.jboss.netty.channel.socket.nio.Boss;
import org.json.JSONException;
import scala.Function;
import scala.concurrent.Future;
import com.alibaba.schedulerx.worker.actor.ContainerActor;
import com.alibaba.schedulerx.worker.actor.GuarantineRecoverActor;
import com.alibaba.schedulerx.worker.actor.JobInstanceActor;
import com.alibaba.schedulerx.worker.actor.LogActor;
import com.alibaba.schedulerx.worker.actor.TaskRouter;
import com.alibaba.schedulerx.worker.actor.WorkerHeartbeatActor;
import com.alibaba.schedulerx.worker.discovery.ArmoryResult;
import com.alibaba.schedulerx.worker.discovery.DefaultGroupDiscovery;
import com.alibaba.schedulerx.worker.discovery.GroupDiscovery;
import com.alibaba.schedulerx.worker.discovery.GroupManager;
import com.alibaba.schedulerx.worker.discovery.ServerDiscovery;
import com.alibaba.schedulerx.worker.discovery.ServerDiscoveryFactory;
import com.alibaba.schedulerx.worker.exception.DomainInvalidException;
import com.alibaba.schedulerx.worker.exception.DomainNotFoundException;
import com.alibaba.schedulerx.worker.exception.NamespaceNotFoundException;
import com.alibaba.schedulerx.worker.ha.AtLeastOnceDeliveryRoutingActor;
import com.alibaba.schedulerx.worker.ha.HealthTimeHolder;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCleaner;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.master.TaskMasterPool;
import com.alibaba.schedulerx.worker.master.persistence.H2FilePersistence;
import com.alibaba.schedulerx.worker.metrics.CgroupMetrics;
import com.alibaba.schedulerx.worker.metrics.WorkerMetrics;
import com.alibaba.schedulerx.worker.security.Authenticator;
import com.alibaba.schedulerx.worker.security.DefaultAuthenticator;
import com.alibaba.schedulerx.worker.timer.AbstractTimerTask;
import com.alibaba.schedulerx.worker.util.ConsoleUtil;
import com.alibaba.schedulerx.worker.util.DiamondUtil;
import com.alibaba.schedulerx.worker.util.SpringContext;
import com.alibaba.schedulerx.worker.util.WorkerIdGenerator;
import com.typesafe.config.Config;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.ContextStartedEvent;
import org.springframework.context.event.ContextStoppedEvent;

/**
 * Besides the two startup callbacks, the class listens for context events: start and refresh
 * replace the stored Spring context and unlock it, while stop and close lock it.
 */
public class SchedulerxWorker implements ApplicationContextAware, InitializingBean,
													ApplicationListener<ApplicationContextEvent> {

	private static final Logger LOGGER = LogFactory.getLogger(SchedulerxWorker.class);

	// restart actorSystem requires static attribute
	public static ActorSystem actorSystem = null;
	/**
	 * Assigned in initActors, so after restartActorSystem it points at the router of the new actor
	 * system, not the terminated one.
	 */
	public static ActorRef AtLeastDeliveryRoutingActor = null;
	/**
	 * Set to true only at the very end of a successful init; after that, init only appends new
	 * groups, and setGroupId and setAppKey append instead of replace.
	 */
	public static boolean INITED = false;
	/**
	 * Passed to ReflectionUtil when group discovery, the authenticator and similar classes are
	 * loaded by name, so setClassLoader must be called before init to have any effect.
	 */
	public static ClassLoader CUSTOMER_CLASS_LOADER = null;
	/**
	 * Holds host:port of the current actor system and is written again on restart;
	 * initLogCollector uses it to build its collection key.
	 */
	public static String WORKER_ADDR = null;

	@Deprecated
	public static Map<String, Long> groupIdMap = Maps.newHashMap();
	private static GroupManager groupManager = GroupManager.INSTANCE;

	/**
	 * One thread, so heartbeat runs never overlap: a tick slower than five seconds delays the next
	 * one. DiscardPolicy silently drops tasks submitted after shutdown instead of throwing.
	 */
	private static ScheduledExecutorService heartbeatSes = new ScheduledThreadPoolExecutor(1,
			new ThreadFactoryBuilder().setNameFormat("Schedulerx-heartbeat-thread")
					.build(), new ThreadPoolExecutor.DiscardPolicy());

	/**
	 * synchronized, so two concurrent callers cannot both pass the INITED check and start two
	 * actor systems.
	 */
	public synchronized void init() throws Exception {
		if (INITED) {
			appendWorkerInit();
			return;
		}

		LOGGER.info("Schedulerx Worker starting...");
		printMvnDenpendency();
		Configuration conf = ConfigUtil.getWorkerConfig();
		try {
			// Runs first so that schedulerx-prefixed system properties are already in the
			// configuration when every later step reads it.
			initMetaInfoFromSystem(conf);

			String domainName = initConsoleDomain();
			if (StringUtils.isBlank(domainName)) {
				throw new DomainNotFoundException("Not found domainName.");
			}

			// getLocalHost reads domainName from the configuration, which initConsoleDomain has
			// just written, so these two steps must stay in this order.
			String host = conf.getString("hostname", getLocalHost());
			// An isolated machine returns without setting INITED, so a later init call runs the
			// full startup again.
			if (isolateMachine(host)) {
				return;
			}

			List<String> groupIdList = getGroupIds(conf);
			String namespace = initNamespace();
			String namespaceSource = initNamespaceSource();

			// groupManager must be initialised before the console lookup and before discovery uses
			// it.
			groupManager.init(namespace, namespaceSource);
			checkParameters(conf, namespace);
			// Console values overwrite any configuration entries with the same keys.
			initMetaInfoFromConsole(namespace, namespaceSource, groupIdList);

			// Runs after the console import, so STS keys delivered by the console count as
			// configuration values in the priority check.
			initStsKey();

			// A failed authentication throws before startActorSystem, so no actor system is
			// created for a rejected worker.
			authenticate(conf, namespace, namespaceSource, groupIdList);

			// Sets actorSystem and WORKER_ADDR; initLogCollector below depends on WORKER_ADDR, so
			// it must come after this call.
			String workerId = startActorSystem();
			if (conf.getBoolean("batch.work.enable", false)) {
				LOGGER.info("H2FilePersistence initing...");
				initStore();
				LOGGER.info("H2FilePersistence inited.");
			}

			LOGGER.info("LogCollector initing...");
			initLogCollector(WORKER_ADDR);
			LOGGER.info("LogCollector inited...");

			// Discovery has to run before the heartbeat starts, because the heartbeat reads each
			// group's active server from discovery.
			initServerDiscovery(groupIdList);
			LOGGER.info("ServerDiscovery inited.");

			initHeartBeat(workerId);
			LOGGER.info("heartbeat inited.");

			if (conf.getBoolean("cgroup.metrics.enable", false)) {
				// The call only creates the singleton instance; its result is not used here.
				CgroupMetrics.getInstance();
				LOGGER.info("cgroup metrics inited.");
			}

			//自定义定时任务
			initTimerTask(conf);
			LOGGER.info("timer task inited.");

			// Log cleaning is on unless log.collector.enable is explicitly false.
			if (conf.getBoolean("log.collector.enable", true)) {
				LogCleaner logCleaner = LogCollectorFactory.newCleaner();
				logCleaner.init();
			}

			LOGGER.info("Schedulerx Worker started.");

			INITED = true;
		} catch (Throwable t) {
			LOGGER.error("Schedulerx Worker error", t);
			// A failure after startActorSystem would otherwise leave a half-built actor system
			// running.
			if (actorSystem != null) {
				actorSystem.terminate();
			}
			//抛出异常,阻断应用启动.
			if (ConfigUtil.getWorkerConfig().getBoolean("block.app.start", true)) {
				// With block.app.start at its default of true, the error reaches the caller and
				// stops the host application. When it is false, the error is only logged and
				// INITED stays false.
				throw t;
			}
		} finally {
			// Runs on success, failure and isolation alike, so the effective configuration is
			// always logged.
			LOGGER.info("Schedulerx WorkerConfig" + ConfigUtil.toString(ConfigUtil.getWorkerConfig()));
		}
	}

	/**
	 * Only the group ids missing from groupIdMap are processed, and an empty list means no work.
	 * The actor system and heartbeat are not touched, because the running heartbeat reads its
	 * groups from groupManager on each tick.
	 */
	public void appendWorkerInit() throws Exception {
		Configuration conf = ConfigUtil.getWorkerConfig();

		List<String> newGroupIds = new ArrayList<String>();
		List<String> groupIds = getGroupIds(conf);
		for (String groupId : groupIds) {
			if (!groupIdMap.containsKey(groupId)) {
				newGroupIds.add(groupId);
			}
		}

		if (newGroupIds.isEmpty()) {
			return;
		}

		String namespace = initNamespace();
		String namespaceSource = initNamespaceSource();

		// the app keys of the new groups
		groupManager.init(namespace, namespaceSource);
		initMetaInfoFromConsole(namespace, namespaceSource, newGroupIds);
		authenticate(conf, namespace, namespaceSource, newGroupIds);
		initServerDiscovery(newGroupIds);

		LOGGER.info("Append schedulerx Worker started.");
	}

	/**
	 * The discovery class comes from worker.group.discovery, defaulting to DefaultGroupDiscovery.
	 * An empty result throws IOException, which aborts init.
	 */
	private List<String> getGroupIds(Configuration conf) throws Exception {
		//获取groupIdList
		String groupDiscoveryClassName = conf.getString("worker.group.discovery", DefaultGroupDiscovery.class.getName());
		GroupDiscovery groupDiscovery = ReflectionUtil.getInstanceByClassName(groupDiscoveryClassName, CUSTOMER_CLASS_LOADER);
		List<String> groupIdList = groupDiscovery.getGroupIdSet(conf);
		if (groupIdList.isEmpty()) {
			throw new IOException("please set groupId");
		}
		return groupIdList;
	}

	private String initConsoleDomain() throws Exception {
		//依次从系统属性、conf、console接口、diamond获取domain
		String domain = System.getProperty("schedulerx.console.domain");
		if (StringUtils.isBlank(domain)) {
			domain = ConfigUtil.getWorkerConfig().getString("domainName");
		}
		if (StringUtils.isBlank(domain)) {
			domain = ConsoleUtil.getDomainFromHttpServer();
		}
		if(StringUtils.isBlank(domain)){
			domain = DiamondUtil.getData("com.alibaba.schedulerx.domain");
		}
		if (domain != null && domain.contains("http")) {
			throw new DomainInvalidException("domainName need not http:// only domain eg: console.example");
		}
		ConfigUtil.getWorkerConfig().setProperty("domainName", domain);
		return domain;
	}

	/**
	 * System properties come first, then the keys already in conf. The env vars (dots become
	 * underscores, for example sts_accessKey) are read only when sts.accessKey is blank both as a
	 * system property and in conf.
	 */
	private static void initStsKey() {
		// Using the configuration value as the system property default makes a system property win
		// over configuration.
		String stsAK = System.getProperty("sts.accessKey", ConfigUtil.getWorkerConfig().getString("sts.accessKey"));
		String stsSK = System.getProperty("sts.secretKey", ConfigUtil.getWorkerConfig().getString("sts.secretKey"));
		String stsToken = System.getProperty("sts.token", ConfigUtil.getWorkerConfig().getString("sts.token"));

		if (StringUtils.isBlank(stsAK) && StringUtils.isBlank(
				ConfigUtil.getWorkerConfig().getString("sts.accessKey"))) {
			// When the environment is used, all three values are replaced together, so a secret
			// key set only in configuration is overwritten with the environment value, or with
			// null.
			stsAK = System.getenv("sts.accessKey".replace(".", "_"));
			stsSK = System.getenv("sts.secretKey".replace(".", "_"));
			stsToken = System.getenv("sts.token".replace(".","_"));
		}

		// Values are written back even when null, replacing whatever the keys held.
		ConfigUtil.getWorkerConfig().setProperty("sts.accessKey", stsAK);
		ConfigUtil.getWorkerConfig().setProperty("sts.secretKey", stsSK);
		ConfigUtil.getWorkerConfig().setProperty("sts.token", stsToken);
	}

	private static String getLocalHost() {
		// A server-ip system property short-circuits everything. Otherwise a TCP connection to the
		// console domain makes the OS choose the local address on the route to it, and that
		// address is returned.
		String domain = ConfigUtil.getWorkerConfig().getString("domainName");
		String localHost = System.getProperty("hsf.server.ip");
		if (StringUtils.isNotBlank(localHost)) {
			return localHost;
		}
		try {
			try (Socket socket = new Socket()) {
				if (domain != null) {
					if (domain.contains(":")) {
						// "console.example:8080" connects to console.example on port 8080, and a
						// value without a colon uses port 80. A non-numeric port throws
						// NumberFormatException, which is not an IOException and is not caught
						// here.
						socket.connect(new InetSocketAddress(domain.split(":")[0], Integer.parseInt(domain.split(":")[1])));
					} else {
						socket.connect(new InetSocketAddress(domain, 80));
					}
				}
				InetAddress address = socket.getLocalAddress();
				// An IPv6 local address is replaced by IpUtil's IPv4 address, as is any address
				// when the connection fails.
				if (address instanceof Inet6Address) {
					localHost = IpUtil.getIPV4Address();
				} else {
					localHost = address.getHostAddress();
				}
			}
		} catch (IOException e) {
			LOGGER.error("get local host error", e);
			localHost = IpUtil.getIPV4Address();
		}
		return localHost;
	}

	private void initMetaInfoFromSystem(Configuration conf) throws Exception {
		// 扫描系统properties
		Properties properties = System.getProperties();
		LOGGER.debug("system.properties keys=" + properties.stringPropertyNames());
		// Every system property whose key starts with "schedulerx" is copied and overwrites the
		// configured value, so -Dschedulerx.namespace=ns becomes the schedulerx.namespace entry.
		for (Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Object, Object> entry = it.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key.toString().startsWith("schedulerx")) {
				conf.setProperty(key.toString(), value);
			}
		}
	}

	private void initMetaInfoFromConsole(String namespace, String namespaceSource,
			List<String> groupIds) throws Exception {
		// 获取其他properties
		Map<String, Object> properties =
				ConsoleUtil.fetchMetaInfoFromConsole(namespace, namespaceSource, groupIds);
		// A null result from the console leaves the configuration unchanged.
		if (properties != null) {
			Configuration conf = ConfigUtil.getWorkerConfig();
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				conf.setProperty(entry.getKey(), entry.getValue());
			}
		}
	}

	private void initLogCollector(String workerAddr) {
		LogCollector logCollector = LogCollectorFactory.get();
		// Sends one greeting line under the key "schedulerx_" followed by host:port.
		logCollector.collect("schedulerx_" + workerAddr, "hello schedulerx");
	}

	/**
	 * Lookup order is configuration, then the schedulerx.namespace system property, then
	 * tenant.id. The result may still be null or blank, which checkParameters rejects only when
	 * namespaces are enabled.
	 */
	private String initNamespace() {
		String namespace = ConfigUtil.getWorkerConfig().getString("schedulerx.namespace");
		if (StringUtils.isBlank(namespace)) {
			namespace = System.getProperty("schedulerx.namespace");
		}
		if (StringUtils.isBlank(namespace)) {
			namespace = System.getProperty("tenant.id");
		}

		return namespace;
	}

	private String initNamespaceSource() {
		String namespaceSource = ConfigUtil.getWorkerConfig().getString("schedulerx.namespace.source");
		if (StringUtils.isBlank(namespaceSource)) {
			namespaceSource = System.getProperty("schedulerx.namespace.source");
		}
		if (StringUtils.isBlank(namespaceSource)) {
			// The environment name replaces dots with underscores, giving
			// schedulerx_namespace_source.
			namespaceSource = System.getenv("schedulerx.namespace.source".replace(".","_"));
		}

		return namespaceSource;
	}

	private void checkParameters(Configuration conf, String namespace) throws Exception {
		// A missing namespace fails startup only when schedulerx.namespace.enable is true; by
		// default it is allowed.
		if (conf.getBoolean("schedulerx.namespace.enable", false)) {
			if (StringUtils.isBlank(namespace)) {
				throw new NamespaceNotFoundException("Not found namespace.");
			}
		}
	}

	private void authenticate(Configuration conf, String namespace, String namespaceSource,
			List<String> groupIds) throws Exception {
		//配置为"null"时跳过鉴权.
		String authenticatorClassName = conf.getString("schedulerx.authenticate", DefaultAuthenticator.class.getName());
		// The comparison ignores case, so "NULL" also skips authentication. Any other value is
		// loaded as a class name through the customer class loader.
		if (authenticatorClassName.equalsIgnoreCase("null")) {
			LOGGER.warn("server don't support authentication");
			return;
		}

		Authenticator authenticator = ReflectionUtil.getInstanceByClassName(authenticatorClassName,
				CUSTOMER_CLASS_LOADER);
		if (authenticator != null) {
			authenticator.authenticate(conf, namespace, namespaceSource, groupIds);
			LOGGER.info("authenticate success.");
		} else {
			// A null instance is a hard failure rather than a silent skip.
			throw new IOException("authenticator is null");
		}
	}

	private static void initStore() throws Exception {
		H2FilePersistence persistence = H2FilePersistence.getInstance();
		persistence.initTable();
	}

	/**
	 * Returns true when this machine must not run the worker. Enable lists take precedence: when
	 * either is set, the disable lists are ignored entirely. Unit and site come from environment
	 * variables, and only when either is blank is the machine-info HTTP service queried for this
	 * host.
	 */
	private static boolean isolateMachine(String host) throws Exception {
		Configuration conf = ConfigUtil.getWorkerConfig();
		List<String> enableUnits = Lists.newArrayList(conf.getStringArray("enable.units"));
		List<String> enableSites = Lists.newArrayList(conf.getStringArray("enable.sites"));
		List<String> disableUnits = Lists.newArrayList(conf.getStringArray("disable.units"));
		List<String> disableSites = Lists.newArrayList(conf.getStringArray("disable.sites"));
		// 判断步骤
		// 1、如果配置了enableUnits或enableSites，单元或机房在其中之一才能运行
		// 2、否则如果配置了disableUnits或disableSites，单元和机房都不在其中才能运行
		// 3、都未配置时，默认不做任何隔离

		String simpleUnit = System.getenv("SIGMA_APP_UNIT");
		String site = System.getenv("SIGMA_APP_SITE");
		// In this branch the machine runs if its unit is in enable.units or its site is in
		// enable.sites; one match is enough.
		if (!enableUnits.isEmpty() || !enableSites.isEmpty()) {
			if (StringUtils.isBlank(simpleUnit) || StringUtils.isBlank(site)) {
				String url = "http://" + conf.getString("machine.info.domain", "machine-info.example") + "/query?ip=" + host;
				LOGGER.info("get machine info, url=" + url);
				HttpResponse<JsonNode> response = Unirest.get(url).asJson();
				ArmoryResult result = JsonUtil.fromJson(response.getBody().getObject().toString(), ArmoryResult.class);
				if (!result.isSuccess() || result.getData() == null) {
					LOGGER.warn("get armory result failed, result=" + result);
					// The IOException reaches init's catch block, where block.app.start decides
					// whether startup is aborted.
					throw new IOException("get armory result failed");
				}
				String unit = result.getData().getUnit();
				// The unit keeps the text after its first dot, so "center.unitA" becomes "unitA";
				// without a dot, indexOf gives -1 and the whole string is kept. The site becomes
				// unit plus "." plus the returned site, for example "unitA.s1".
				simpleUnit = unit.substring(unit.indexOf(".") + 1);
				site = simpleUnit + "." + result.getData().getSite();
			}
			if (!enableUnits.contains(simpleUnit) && !enableSites.contains(site)) {
				LOGGER.warn("init isolated. ip=" + host + ", unit=" + simpleUnit + ", size=" + site);
				return true;
			}
		} else if (!disableUnits.isEmpty() || !disableSites.isEmpty()) {
			if (StringUtils.isBlank(simpleUnit) || StringUtils.isBlank(site)) {
				String url = "http://" + conf.getString("machine.info.domain", "machine-info.example") + "/query?ip=" + host;
				HttpResponse<JsonNode> response = Unirest.get(url).asJson();
				ArmoryResult result = JsonUtil.fromJson(response.getBody().getObject().toString(), ArmoryResult.class);
				if (!result.isSuccess() || result.getData() == null) {
					LOGGER.warn("get armory result failed, result=" + result);
					throw new IOException("get armory result failed");
				}

				String unit = result.getData().getUnit();
				simpleUnit = unit.substring(unit.indexOf(".") + 1);
				site = simpleUnit + "." + result.getData().getSite();
			}
			// In this branch a match in either disable list isolates the machine.
			if (disableUnits.contains(simpleUnit) || disableSites.contains(site)) {
				LOGGER.warn("init isolated. ip=" + host + ", unit=" + simpleUnit + ", size=" + site);
				return true;
			}
		}

		// With none of the four lists configured, no isolation is applied.
		return false;
	}


	/**
	 * Each timer task gets its own single-thread scheduler named after the task. Delay and period
	 * are in seconds. The task's init() is called before it is scheduled.
	 */
	private static void initTimerTask(Configuration conf) throws Exception {
		// Task instances are created from the class names listed under worker.timer.tasks; a null
		// or empty list schedules nothing.
		List<AbstractTimerTask> timerTasks = ReflectionUtil.getInstancesByConf(conf, "worker.timer.tasks");
		if (timerTasks != null && !timerTasks.isEmpty()) {
			for (final AbstractTimerTask timerTask : timerTasks) {
				ScheduledExecutorService ses = Executors.newScheduledThreadPool(1, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						return new Thread(runnable, "Worker-timer-Thread-" + timerTask.getName());
					}
				});
				// An exception from init() propagates out of this loop, so later tasks are not
				// scheduled and init fails.
				timerTask.init();
				ses.scheduleAtFixedRate(timerTask, timerTask.getInitialDelay(), timerTask.getPeriod(), TimeUnit.SECONDS);
			}
		}
	}

	/**
	 * This overload starts each group's discovery directly with the namespace, namespace source
	 * and the group's app key, and does not check whether that group is already known.
	 */
	@Deprecated
	private static void initServerDiscovery(String namespace, String namespaceSource, List<String> groupIdSet) throws Exception {
		for (String groupId : groupIdSet) {
			ServerDiscovery discovery = ServerDiscoveryFactory.getDiscovery(groupId);
			discovery.start(namespace, namespaceSource, groupId, groupManager.getAppKeyByGroupId(groupId));
		}
	}

	private static void initServerDiscovery(List<String> groupIdSet) throws Exception {
		for (String groupId : groupIdSet) {
			// Groups that groupManager already contains are skipped, so appending the same group
			// twice does not start its discovery twice.
			if (!groupManager.contains(groupId)) {
				groupManager.startServerDiscovery(groupId);
				groupManager.appendGroupId(groupId, groupId);
			}
		}
	}


	/**
	 * Router names are fixed per actor system, and Akka rejects a duplicate actor name, so this
	 * may run only once per system; restart therefore builds a new system before calling it. Each
	 * pool size comes from configuration with the defaults shown, and each dispatcher id must be
	 * defined in the loaded Akka configuration.
	 */
	private static void initActors(ActorSystem actorSystem, String workerId) throws Exception {
		int heartbeatActorSize = ConfigUtil.getWorkerConfig().getInt("worker.heartbeat.actor.num", 2);
		actorSystem.actorOf(
				Props.create(WorkerHeartbeatActor.class)
						.withRouter(new RoundRobinPool(heartbeatActorSize))
						.withDispatcher("akka.actor.thread-dispatcher-heartbeat"),
				"heartbeat_routing");
		int instanceActorSize =
				ConfigUtil.getWorkerConfig().getInt("worker.jobinstance.actor.num", 128);
		actorSystem.actorOf(
				Props.create(JobInstanceActor.class)
						.withRouter(new RoundRobinPool(instanceActorSize))
						.withDispatcher("akka.actor.thread-dispatcher-instance"),
				"job_instance_routing");
		int logActorSize = ConfigUtil.getWorkerConfig().getInt("worker.log.actor.num", 100);
		actorSystem.actorOf(
				Props.create(LogActor.class)
						.withRouter(new RoundRobinPool(logActorSize))
						.withDispatcher("akka.actor.thread-dispatcher-log"),
				"log_routing");
		int containerActorSize =
				ConfigUtil.getWorkerConfig().getInt("worker.container.actor.num", 256);
		actorSystem.actorOf(
				Props.create(ContainerActor.class)
						.withRouter(new RoundRobinPool(containerActorSize))
						.withDispatcher("akka.actor.thread-dispatcher-container"),
				"container_routing");
		int taskActorSize = ConfigUtil.getWorkerConfig().getInt("worker.task.actor.num", 128);
		actorSystem.actorOf(TaskRouter.props(taskActorSize)
						.withDispatcher("akka.actor.thread-dispatcher-task"),
				"task_routing");
		AtLeastDeliveryRoutingActor =
				actorSystem.actorOf(AtLeastOnceDeliveryRoutingActor
								.props(ConfigUtil.getWorkerConfig().getInt("at.least.once.delivery.actor.num", 100))
								.withDispatcher("akka.actor.thread-dispatcher-delivery"),
						"at_least_once_delivery_routing");
		// The unnamed recovery actor receives association-error and quarantine events from the
		// event stream, which is how remoting failures reach it.
		ActorRef guarantineRecoverActor = actorSystem.actorOf(Props.create(GuarantineRecoverActor.class));
		actorSystem.eventStream().subscribe(guarantineRecoverActor, AssociationErrorEvent.class);
		actorSystem.eventStream().subscribe(guarantineRecoverActor, ThisActorSystemQuarantinedEvent.class);
	}

	private static void initHeartBeat(String workerId) {
		final TaskMasterPool masterPool = TaskMasterPool.INSTANCE;
		final Configuration conf = ConfigUtil.getWorkerConfig();

		final Logger heatbeatLogger = LogFactory.getLogger("heartbeat");
		// These values are read once when the heartbeat is scheduled, so later changes to version,
		// starter, label or source are not sent until the process restarts.
		final String version = conf.getString("worker.version");
		final String starter = conf.getString("stater.mode", "java");
		final String label = conf.getString("worker.label", "");
		final String source = conf.getString("schedulerx.worker.source", "unknown");
		heartbeatSes.scheduleAtFixedRate(new Runnable() {
			public void run() {
				try {
					// Metrics are sampled once per tick and shared by every group's request in
					// that tick.
					MetricsCollector.setMetrics(WorkerMetrics.sample());
					// This local map hides the static groupIdMap. It is fetched from groupManager
					// on every tick, so groups added by appendWorkerInit receive heartbeats from
					// the next tick on.
					Map<String, Long> groupIdMap = groupManager.getGroupId2AppGroupIdMap();
					//根据每个组id心跳
					for (Map.Entry<String, Long> groupEntry : groupIdMap.entrySet()) {
						String groupId = groupEntry.getKey();
						long appGroupId = groupEntry.getValue();
						ServerDiscovery serverDiscovery =
								ServerDiscoveryFactory.getDiscovery(groupId);
						if (serverDiscovery != null && serverDiscovery.getActiveHeartBeatActor() != null) {
							ActorSelection heartbeatActor = serverDiscovery.getActiveHeartBeatActor();
							Worker.WorkerHeartBeatRequest request =
									Worker.WorkerHeartBeatRequest.newBuilder()
											.setVersion(version)
											.setGroupId(groupId)
											.setWorkerId(workerId)
											.addAllJobInstanceId(masterPool.getInstanceIds())
											.setMetricsJson(MetricsCollector.getMetricsJsonString())
											.setStarter(starter)
											.setAppGroupId(appGroupId)
											.setSource(source)
											.setLabel(label)
											.build();
							try {
								// The call blocks the single heartbeat thread until a reply
								// arrives or the wait ends, so a slow server delays the heartbeats
								// of the groups after it in the same tick.
								FutureUtils.awaitResult(heartbeatActor, request, 5);
								heatbeatLogger.info("heartbeat groupId={} to {}", groupId, heartbeatActor.anchorPath().address());
								HealthTimeHolder.INSTANCE.resetServerHeartbeatTime();
								// The counter is shared by all groups, so a successful heartbeat
								// for any group clears timeouts counted for another.
								HEART_BEAT_TIMEOUT_TIMES = 0;
							} catch (TimeoutException te) {
								heatbeatLogger.warn("heart beat groupId={} to {} timeout", groupId, heartbeatActor.anchorPath().address());
								// akka.remoting.auto.recover is read again on every timeout, so
								// changing it takes effect without restarting the heartbeat.
								if (conf.getBoolean("akka.remoting.auto.recover", true)) {
									//server可ping通但心跳超时时累计次数,ping不通时归为0
									String serverAddr = serverDiscovery.getActiveServerAddr();
									if (StringUtils.isNotEmpty(serverAddr)) {
										try {
											String host = serverAddr.split(":")[0];
											boolean reachable =
													InetAddress.getByName(host).isReachable(5000);
											if (reachable) {
												heatbeatLogger.info("ping {}, reachable is {}, times={}", host, reachable, HEART_BEAT_TIMEOUT_TIMES);
												// With one group and a reachable server, timeouts
												// raise the counter from 0 to 10 over ten ticks, and
												// the eleventh consecutive timeout, about 55 seconds
												// after the first, triggers the restart.
												if (HEART_BEAT_TIMEOUT_TIMES >= 10) {
													//多次超时,restart actorSystem
													restartActorSystem();
													// restartActorSystem only starts an asynchronous
													// termination, so the counter resets before the new
													// system exists.
													HEART_BEAT_TIMEOUT_TIMES = 0;
												} else {
													HEART_BEAT_TIMEOUT_TIMES++;
												}
											} else {
												heatbeatLogger.info("ping {}, reachable={}, times={}", host, reachable);
												// An unreachable server is treated as a network
												// outage rather than a stuck actor system, so the
												// count starts over.
												HEART_BEAT_TIMEOUT_TIMES = 0;
											}
										} catch (Exception e) {
											heatbeatLogger.warn("", e);
										}
									}
								}
							} catch (Exception ex) {
								// Failures other than a timeout are only logged and leave the
								// counter unchanged.
								heatbeatLogger.warn("active server={} lost.", serverDiscovery.getActiveServerAddr(), ex);
							}
						} else {
							// Only this group is skipped; every group after it still gets its
							// heartbeat on this tick.
							heatbeatLogger.warn("heartbeatActor is null, can be ignored if not frequently occurs");
							continue;
						}
					}
				} catch (Throwable t) {
					// Catching Throwable keeps the scheduled task alive, because a run that throws
					// would cancel all later runs of a scheduleAtFixedRate task.
					heatbeatLogger.warn("heartbeat error", t);
				}
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	public Configuration getConfig() {
		return ConfigUtil.getWorkerConfig();
	}

	/**
	 * 可选参数为agent配置文件路径
	 */
	public static void main(String[] args) throws Exception {
		try {
			SchedulerxWorker worker = new SchedulerxWorker();
			// Only exactly one argument is read, as the agent configuration path; any other count
			// is ignored and init uses the default configuration.
			if (args != null && args.length == 1) {
				String agentConfPath = args[0];
				initAgentConf(agentConfPath);
			}
			worker.init();
		} catch (Exception e) {
			LOGGER.error("Schedulerx worker start error", e);
			// init can also return normally without starting, for an isolated machine or when
			// block.app.start is false; only a thrown exception ends the process here.
			System.exit(1);
		}
	}

	/**
	 * 两个实现方式的先后:ApplicationContextAware ---> InitializingBean
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		LOGGER.info("set applicationContext={} to SpringContext={}", SpringContext.context, applicationContext);
		SpringContext.context = applicationContext;
		//off lock.
		SpringContext.unlock();

		//未指定启动模式时,标记为spring启动.
		if (ConfigUtil.getWorkerConfig().getProperty("stater.mode") == null) {
			ConfigUtil.getWorkerConfig().setProperty("stater.mode", "spring");
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		LOGGER.info("initializing bean...");
		// Spring calls setApplicationContext before this method, so the context is already stored
		// and unlocked when init runs.
		init();
	}

	private void printMvnDenpendency() {
		// Logs getResource("") for one class from each library, showing where that package was
		// loaded from when versions clash.
		LOGGER.info("===maven dependencies===");
		LOGGER.info("netty:" + Boss.class.getResource(""));
		LOGGER.info("protobuf-java:" + ProtocolMessageEnum.class.getResource(""));
		LOGGER.info("javaassist:" + JvstCodeGen.class.getResource(""));
		LOGGER.info("commons-configuration:" + Configuration.class.getResource(""));
		LOGGER.info("config:" + Config.class.getResource(""));
		LOGGER.info("gson:" + JSONException.class.getResource(""));
		LOGGER.info("scala:" + Function.class.getResource(""));
		LOGGER.info("===================");
	}

	public void setDomainName(String domainName) {
		// A domain already present in configuration wins over this setter, and the
		// schedulerx.console.domain system property wins over both in initConsoleDomain.
		if (StringUtils.isBlank(ConfigUtil.getWorkerConfig().getString("domainName"))) {
			ConfigUtil.getWorkerConfig().setProperty("domainName", domainName);
		}
	}

	public void setGroupId(String groupId) {
		// Before init the value replaces the setting. After init it is appended: existing "g1,g2"
		// plus "g3" gives "g1,g2,g3", and a following init call then treats g3 as a new group.
		if (INITED) {
			String existGroupId = StringUtils.join(ConfigUtil.getWorkerConfig().getStringArray("groupId"), ",");
			ConfigUtil.getWorkerConfig().setProperty("groupId", existGroupId + "," + groupId);
		} else {
			ConfigUtil.getWorkerConfig().setProperty("groupId", groupId);
		}
	}

	public void setAppKey(String appKey) {
		// Follows the same replace-before-init, append-after-init rule as setGroupId.
		if (INITED) {
			String existAppKey = StringUtils.join(ConfigUtil.getWorkerConfig().getStringArray("appKey"), ",");
			ConfigUtil.getWorkerConfig().setProperty("appKey", existAppKey + "," + appKey);
		} else {
			ConfigUtil.getWorkerConfig().setProperty("appKey", appKey);
		}
	}

	public void setEnableBatchWork(boolean enableBatchWork) {
		ConfigUtil.getWorkerConfig().setProperty("batch.work.enable", enableBatchWork);
	}

	private static void initAgentConf(String agentConfPath) {
		Configuration agentConf = ConfigUtil.newConfig(agentConfPath);
		// If the agent file cannot be loaded, the worker configuration is left untouched and init
		// continues with its usual sources.
		if (agentConf == null) {
			LOGGER.error("load agent conf error, agentConf path:{}", agentConfPath);
			return;
		}
		Configuration workerConf = ConfigUtil.getWorkerConfig();
		// Agent mode always disables batch work. Agent keys that are missing are written as null
		// and overwrite the worker settings.
		workerConf.setProperty("batch.work.enable", false);
		workerConf.setProperty("domainName", agentConf.getProperty("domainName"));
		workerConf.setProperty("groupId", agentConf.getProperty("groupId"));
		workerConf.setProperty("appKey", agentConf.getProperty("appKey"));
		workerConf.setProperty("schedulerx.namespace", agentConf.getProperty("namespace"));
		workerConf.setProperty("aliyun.accessKey", agentConf.getProperty("aliyunAccessKey"));
		workerConf.setProperty("aliyun.secretKey", agentConf.getProperty("aliyunSecretKey"));
		workerConf.setProperty("address.server.domain", agentConf.getProperty("endpoint"));
		workerConf.setProperty("address.server.port", agentConf.getProperty("endpointPort"));
	}

	/**
	 * 心跳超时次数, 超过阈值时重新启动actor system
	 */
	private static int HEART_BEAT_TIMEOUT_TIMES = 0;
	/**
	 * A null actorSystem makes this a no-op. Termination is asynchronous: the rebuild runs in the
	 * callback on the old system's dispatcher and proceeds whether termination failed or
	 * succeeded.
	 */
	public static void restartActorSystem() throws Exception {
		if (actorSystem != null) {
			Future<Terminated> terminatedFuture = actorSystem.terminate();
			LOGGER.info("actorSystem terminating...");
			terminatedFuture.onComplete(new OnComplete<Terminated>() {
				@Override
				public void onComplete(Throwable failure, Terminated success) throws Throwable {
					LOGGER.info("actorSystem terminated, ready to restart actorSystem");

					String workerId = WorkerIdGenerator.get();
					// The host is resolved again, so a changed local address is picked up by the
					// new system.
					String host = ConfigUtil.getWorkerConfig().getString("hostname", getLocalHost());
					int port = ConfigUtil.getWorkerConfig().getInt("port", 0);
					Config akkaConfig = ConfigUtil.getAkkaConfig("akka-worker.conf", host, port);
					actorSystem = ActorSystem.create(workerId, akkaConfig);
					// Unlike startActorSystem, actors are created before the address is published,
					// so WORKER_ADDR still holds the old address while they start.
					initActors(actorSystem, workerId);
					LOGGER.info("actors inited.");

					Address address = actorSystem.provider().getDefaultAddress();
					WORKER_ADDR = address.host().get() + ":" + address.port().get();
					ConfigUtil.getWorkerConfig().setProperty("akkaPath", address.toString());

					LOGGER.info("actor system restarted, address={}", address.toString());

					// Points groupManager at the new actor system; until this line runs, discovery
					// still refers to the terminated one.
					groupManager.reset(actorSystem);
				}
			}, actorSystem.dispatcher());
		}
	}

	public static String startActorSystem() throws Exception {
		String workerId = WorkerIdGenerator.get();
		// The host comes from the hostname setting or getLocalHost. Port 0, the default, lets
		// remoting choose a free port, and the bound port is then read back from the address.
		String host = ConfigUtil.getWorkerConfig().getString("hostname", getLocalHost());
		int port = ConfigUtil.getWorkerConfig().getInt("port", 0);
		Config akkaConfig = ConfigUtil.getAkkaConfig("akka-worker.conf", host, port);
		actorSystem = ActorSystem.create(workerId, akkaConfig);
		Address address = actorSystem.provider().getDefaultAddress();
		// host().get() and port().get() require a remoting address; a local-only actor system has
		// neither, and Option.get would throw.
		WORKER_ADDR = address.host().get() + ":" + address.port().get();
		ConfigUtil.getWorkerConfig().setProperty("akkaPath", address.toString());
		LOGGER.info("actor system started, address={}", address.toString());
		initActors(actorSystem, workerId);
		LOGGER.info("actors inited.");

		return workerId;
	}

	public void setEnableUnits(String units) {
		// isolateMachine reads these four settings as string arrays, so a comma-separated value
		// yields several units or sites.
		ConfigUtil.getWorkerConfig().setProperty("enable.units", units);
	}

	public void setEnableSites(String sites) {
		ConfigUtil.getWorkerConfig().setProperty("enable.sites", sites);
	}

	public void setDisableUnits(String units) {
		ConfigUtil.getWorkerConfig().setProperty("disable.units", units);
	}

	public void setDisableSites(String sites) {
		ConfigUtil.getWorkerConfig().setProperty("disable.sites", sites);
	}

	public void setAliyunAccessKey(String aliyunAccessKey) {
		ConfigUtil.getWorkerConfig().setProperty("aliyun.accessKey", aliyunAccessKey);
	}

	public void setAliyunSecretKey(String aliyunSecretKey) {
		ConfigUtil.getWorkerConfig().setProperty("aliyun.secretKey", aliyunSecretKey);
	}

	public void setSTSAccessKey(String stsAccessKey) {
		// These setters always overwrite, but initStsKey still gives system properties priority at
		// init.
		ConfigUtil.getWorkerConfig().setProperty("sts.accessKey", stsAccessKey);
	}

	public void setSTSSecretKey(String stsSecretKey) {
		ConfigUtil.getWorkerConfig().setProperty("sts.secretKey", stsSecretKey);
	}

	public void setSTSSecretToken(String stsSecretToken) {
		ConfigUtil.getWorkerConfig().setProperty("sts.token", stsSecretToken);
	}

	public void setHost(String host) {
		// This value bypasses getLocalHost both for the actor system address and for the isolation
		// lookup.
		ConfigUtil.getWorkerConfig().setProperty("hostname", host);
	}

	public void setPort(int port) {
		ConfigUtil.getWorkerConfig().setProperty("port", port);
	}

	public void setClassLoader(ClassLoader userClassLoader) {
		CUSTOMER_CLASS_LOADER = userClassLoader;
	}

	public void setNamespace(String namespace) {
		// Only fills an empty namespace, unlike setNamespaceSource, which always overwrites.
		if (StringUtils.isBlank(
				ConfigUtil.getWorkerConfig().getString("schedulerx.namespace"))) {
			ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace", namespace);
		}
	}

	public void setNamespaceSource(String namespaceSource) {
		ConfigUtil.getWorkerConfig().setProperty("schedulerx.namespace.source", namespaceSource);
	}
	
	public void setEndpoint(String endpoint) {
		// Keeps any endpoint that is already configured, for example one copied from an agent
		// file.
		if (StringUtils.isBlank((String) ConfigUtil.getWorkerConfig().getProperty("address.server.domain"))) {
			ConfigUtil.getWorkerConfig().setProperty("address.server.domain", endpoint);
		}
	}

	public void setEndpointPort(int endpointPort) {
		if (StringUtils.isBlank((String) ConfigUtil.getWorkerConfig().getProperty("address.server.port"))) {
			// Stored as a String, matching the String cast that the blank check above performs.
			ConfigUtil.getWorkerConfig().setProperty("address.server.port", String.valueOf(endpointPort));
		}
	}
	
	/**
	 * 用户自定义任务body最大值
	 */
	public void setMaxTaskBodySize(int maxSize) {
		ConfigUtil.getWorkerConfig().setProperty("task.body.size.max", maxSize);
	}

	/**
	 * 用户自定义阻断应用启动
	 */
	public void setBlockAppStart(boolean block) {
		// Read only in init's catch block, so it must be set before init to decide whether a
		// startup failure is rethrown.
		ConfigUtil.getWorkerConfig().setProperty("block.app.start", block);
	}

	public void setShareContainerPool(boolean shareConatinerPool) {
		ConfigUtil.getWorkerConfig().setProperty("share.container.pool", shareConatinerPool);
	}

	public void setSharePoolSize(int sharePoolSize) {
		ConfigUtil.getWorkerConfig().setProperty("share.pool.size", sharePoolSize);
	}

	public void setSlsCollectorEnable(boolean enable) {
		ConfigUtil.getWorkerConfig().setProperty("sls.log.enable", enable);
	}

	public void setLabel(String label) {
		ConfigUtil.getWorkerConfig().setProperty("worker.label", label);
	}

	public void setEnableCgroupMetrics(boolean enable) {
		// Read only during init, so it has no effect after startup.
		ConfigUtil.getWorkerConfig().setProperty("cgroup.metrics.enable", enable);
	}

	public void setCgroupPathPrefix(String cgroupPathPrefix) {
		ConfigUtil.getWorkerConfig().setProperty("cgroup.path.prefix", cgroupPathPrefix);
	}

	public void setAkkaRemotingAutoRecover(boolean autoRecover) {
		ConfigUtil.getWorkerConfig().setProperty("akka.remoting.auto.recover", autoRecover);
	}

	@Override
	public void onApplicationEvent(ApplicationContextEvent event) {
		// Events other than these four context types are ignored.
		if (event instanceof ContextStartedEvent) {
			LOGGER.warn("SpringApplicationContext={} started and change to {}.", SpringContext.context, event.getApplicationContext());
			SpringContext.context = event.getApplicationContext();
			SpringContext.unlock();
		} else if (event instanceof ContextRefreshedEvent) {
			LOGGER.warn("SpringApplicationContext={} refreshed to {}.", SpringContext.context, event.getApplicationContext());
			SpringContext.context = event.getApplicationContext();
			SpringContext.unlock();
		} else if (event instanceof ContextStoppedEvent) {
			SpringContext.lock();
			LOGGER.warn("SpringApplicationContext={} stopped.", event.getApplicationContext());
		} else if (event instanceof ContextClosedEvent) {
			SpringContext.lock();
			LOGGER.warn("SpringApplicationContext={} closed.", event.getApplicationContext());
		}
	}
}
