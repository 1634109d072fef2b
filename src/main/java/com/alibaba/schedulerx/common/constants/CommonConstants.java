/*
 * Groups string keys, HTTP header names, plain values and numeric defaults as fields of an
 * interface, where Java makes each field implicitly public, static and final, so the written
 * modifiers add nothing. Every field, LOG_SERVICE_CONFIG included, is set by a constant
 * expression, so the compiler copies each value into the classes that use it. After a value
 * changes, those classes must be recompiled or they keep the old text.
 */
package com.alibaba.schedulerx.common.constants;

/**
 * Shared configuration keys, header names and defaults. A class that implements this interface
 * inherits them as constants. The string values are the keys that get looked up, so editing one
 * changes which setting or header is matched.
 */
public interface CommonConstants {

    public static final String ZK_CONNECT_STRING_KEY = "zookeeper.connect.string";
    public static final String ZK_IP_LIST = "zookeeper.ip.list";
    public static final String ZK_PORT = "zookeeper.port";
    /**
     * Both timeout keys end in ".ms", the unit that their key text names.
     */
    public static final String ZK_SESSION_TIMEOUT_MS_KEY = "zookeeper.session.timeout.ms";
    public static final String ZK_CONNECTION_TIMEOUT_MS_KEY = "zookeeper.connect.timeout.ms";
    public static final String CLUSTER_ID_KEY = "cluster.id";
    /**
     * A colon, the character that separates a host from a port in an address such as host:8080.
     */
    public static final String ADDRESS_SEPARATOR = ":";
    public static final String HTTP_PREFIX = "http://";
    /**
     * HTTP header names are case-insensitive, so these lower-case names can arrive from a client
     * in another case.
     */
    public static final String TIME_STAMP_HEADER = "openapi-timestamp";
    public static final String SIGNATURE_HEADER = "openapi-signature";
    public static final String GROUPID_HEADER = "openapi-groupid";
    /**
     * Unlike the openapi- headers around them, these two start with schedulerx-, the same text as
     * HTTP_JOB_HEADER_PREFIX below.
     */
    public static final String NAMESPACE_KEY_HEADER = "schedulerx-namespace";
    public static final String NAMESPACE_SOURCE_HEADER = "schedulerx-namespace-source";
    public static final String CREATE_NAMESPACE_HEADER = "openapi-create-namespace";
    public static final String CREATE_GROUP_HEADER = "openapi-create-group";
    public static final String LIST_NAMESPACES_HEADER = "openapi-list-namespaces";
    public static final String LIST_GROUPS_HEADER = "openapi-list-groups";
    public static final String DELETE_NAMESPACE_HEADER = "openapi-delete-namespace";
    public static final String ADMIN_USERS = "app.admin.users";
    public static final String ENV = "app.env";
    public static final String ENV_NETWORK = "app.env.network";
    /**
     * This value and the region strings from PUBLIC_REGION on are plain words with no dots, not
     * property keys.
     */
    public static final String ENV_CN_ALIYUN = "cn-aliyun";
    public static final String ENV_NAME = "app.env.name";
    public static final String ENV_URL = "app.env.url";
    public static final String MEASURE_ENABLE = "app.measure.enable";
    public static final String MEASURE_DOMAIN_CODE = "app.measure.domain.code";
    public static final String PUBLIC_REGION = "public";
    public static final String SG_PUBLIC_REGION = "ap-southeast-1-public";
    public static final String NORTH_2_GOV_1_REGION = "cn-north-2-gov-1";
    public static final String MEASURE_PUSH_TIMER_CRON = "app.measure.timer.cron";
    public static final String MEASURE_SYNC_TO_ODPS_TIMER_CRON = "app.measure.sync.to.odps.timer.cron";
    /**
     * The standard HTTP request header that carries cookies; HTTP fixes its name, so the name is
     * not this code's choice.
     */
    public static final String HTTP_JOB_COOKIE_HEADER = "Cookie";
    /**
     * Every per-job header below starts with this prefix. HTTP_JOB_COOKIE_HEADER does not.
     */
    public static final String HTTP_JOB_HEADER_PREFIX = "schedulerx-";
    public static final String JOB_ID_HEADER = "schedulerx-jobId";
    public static final String JOB_NAME_HEADER = "schedulerx-jobName";
    public static final String SCHEDULE_TIMESTAMP_HEADER = "schedulerx-scheduleTimestamp";
    public static final String DATA_TIMESTAMP_HEADER = "schedulerx-dataTimestamp";
    public static final String GROUP_ID_HEADER = "schedulerx-groupId";
    public static final String USER_HEADER = "schedulerx-user";
    public static final String MAX_ATTEMPT_HEADER = "schedulerx-maxAttempt";
    public static final String ATTEMPT_HEADER = "schedulerx-attempt";
    public static final String JOB_PARAMETERS_HEADER = "schedulerx-jobParameters";
    public static final String INSTANCE_PARAMETERS_HEADER = "schedulerx-instanceParameters";
    /**
     * The constant name lacks the _HEADER suffix, but the text still starts with schedulerx- like
     * the headers around it.
     */
    public static final String JOB_INSTANCE_ID = "schedulerx-jobInstanceId";
    public static final String HTTP_SIGNATURE_TIMESTAMP_HEADER = "schedulerx-signature-timestamp";
    public static final String HTTP_SIGNATURE_METHOD_HEADER = "schedulerx-signature-method";
    public static final String HTTP_SIGNATURE_VERSION_HEADER = "schedulerx-signature-version";
    public static final String HTTP_SIGNATURE_HEADER = "schedulerx-signature";
    /**
     * Value that goes with HTTP_SIGNATURE_VERSION_HEADER.
     */
    public static final String HTTP_SIGNATURE_VERSION = "1.0";
    /**
     * A camel-case name, not a dotted key.
     */
    public static final String ENV_TYPE = "envType";
    public static final String DEFAULT_NAMESPACE_KEY = "system_namespace";
    public static final String DEFAULT_NAMESPACE_SOURCE = "schedulerx";
    /**
     * Page, consumer and dispatcher sizes default to 5 each. The queue size of 10 is twice the
     * consumer size, and the global consumer size of 1000 is 200 times it.
     */
    public static final int DEFAULT_XATTRS_PAGESIZE = 5;
    public static final int DEFAULT_XATTRS_CONSUMERSIZE = 5;
    public static final int DEFAULT_XATTRS_QUEUESIZE = 10;
    public static final int DEFAULT_XATTRS_DISPATCHERSIZE = 5;
    public static final int DEFAULT_XATTRS_GLOBAL_CONSUMER_SIZE = 1000;
    public static final int INSTANCE_RESULT_SIZE_MAX = 1000;
    /**
     * The basic limit is 30 and the advanced limit is 300, so the advanced one is ten times the
     * basic.
     */
    public static final int JOB_INSTANCE_HISTORY_RETENTION_LIMIT_BASIC = 30;
    public static final int JOB_INSTANCE_HISTORY_RETENTION_LIMIT_ADVANCED = 300;
    /**
     * Lookups use the key text "instance.history.mode", not the constant name.
     */
    public static final String INSTANCE_HISTORY_MOD = "instance.history.mode";

    /**
     * Case matters in this pattern: "MM" is month and "mm" is minutes, and "HH" is the 24-hour
     * clock (0-23).
     */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Hours and minutes only, each two digits, so 9:05 pm formats as "21:05".
     */
    public static final String TIME_PATTERN_HH_MM = "HH:mm";

    public static final String LOG_COLLECTOR_TYPE = "log.collector.type";
    public static final String LOG_COLLECTOR_TYPE_DEFAULT = "default";
    /**
     * Prefix for log service keys.
     */
    public static final String LOG_SERVICE_FRIFIX = "log.service.";
    /**
     * Same text as DEFAULT_NAMESPACE_SOURCE but a separate constant, so editing one leaves the
     * other as it is.
     */
    public static final String LOG_COLLECTOR_TYPE_SCHEDULERX = "schedulerx";
    /**
     * Resolves to "log.service.config".
     */
    public static final String LOG_SERVICE_CONFIG = LOG_SERVICE_FRIFIX + "config";
    /**
     * These constants hold only the names of the settings for access and secret keys, not key
     * values.
     */
    public static final String SLS_PROJECT = "sls.project";
    public static final String SLS_LOG_STORE = "sls.log.store";
    public static final String SLS_ENDPOINT = "sls.endpoint";
    public static final String SLS_AK = "sls.ak";
    public static final String SLS_SK = "sls.sk";
    public static final String SLS_WRITE_AK = "sls.write.ak";
    public static final String SLS_WRITE_SK = "sls.write.sk";
    public static final String SLS_READ_AK = "sls.read.ak";
    public static final String SLS_READ_SK = "sls.read.sk";
    public static final String SLS_AKSK_ENCODED = "sls.aksk.encoded";
    public static final String SCHEDULERX_NAMESPACE_ENABLE = "schedulerx.namespace.enable";
    public static final String SCHEDULERX_AUTHENTICATE_ENABLE = "schedulerx.authenticate.enable";
    /**
     * Differs from SCHEDULERX_AUTHENTICATE_ENABLE only by the ".enable" suffix, so the two are
     * easy to confuse.
     */
    public static final String SCHEDULERX_AUTHENTICATE = "schedulerx.authenticate";
    /**
     * This is a fully qualified class name held as text, so moving or renaming that class means
     * this string must change too.
     */
    public static final String SCHEDULERX_AUTHENTICATE_DEFAULT = "com.alibaba.schedulerx.worker.security.AliyunAuthenticator";
    public static final String SCHEDULERX_CONSOLELIST_ENABLE = "schedulerx.consolelist.enable";
    public static final String WORKER_PARALLEL_TASK_MAX_SIZE = "schedulerx.worker.parallel.task.maxSize";
    public static final String WORKER_HEARTBEAT_INTERVAL = "schedulerx.worker.heartbeat.interval";
    /**
     * Default used with WORKER_HEARTBEAT_INTERVAL.
     */
    public static final int WORKER_HEARTBEAT_INTERVAL_DEFAULT = 5;
    /**
     * Upper-case names with underscores, unlike the dotted keys above. ASO_ZONE_ID holds the text
     * "ZONE_ID", not its own constant name.
     */
    public static final String SIGMA_APP_UNIT = "SIGMA_APP_UNIT";
    public static final String SIGMA_APP_SITE = "SIGMA_APP_SITE";
    public static final String ASO_ZONE_ID = "ZONE_ID";
    public static final String ALIBABA_NETWORK_MODE = "alibaba-eni";

    public static final String APP_TYPE = "schedulerx.app.type";

    /**
     * Uses underscores instead of dots, so a lookup must match this exact spelling.
     */
    public static final String BIND_NETWORK_INTERFACE_NAME = "bind_network_interface_name";

    public static final String SYSTEM_CALENDAR_MEASURE_USER = "system";
}
