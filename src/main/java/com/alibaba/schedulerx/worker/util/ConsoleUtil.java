/*
 * Fetches worker metadata from the console over HTTP GET with Unirest, against the host in the
 * worker setting domainName: an app group or its id, the meta info of a set of groups, and the
 * console list. It also finds a console host through an address server, whose domain and port come
 * from worker config, system properties or environment variables and are written back into the
 * worker config. The HTTP methods log a failure and return an empty value (null, 0, an empty list
 * or ""), except fetchMetaInfoFromConsole, which rethrows.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.domain.AppGroupInfo;
import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.common.collect.Lists;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ConsoleUtil {
    private static final Logger LOGGER = LogFactory.getLogger(ConsoleUtil.class);
    private static final String APP_GROUP_ID_URL = "/worker/v1/appgroup/getId";
    private static final String APP_GROUP_URL = "/worker/v1/appgroup/get";
    private static final String CONSOLE_LIST_URL = "/worker/v1/meta/consolelist";

    /**
     * Returns null when domainName is blank, the request or parsing fails, or the reply has no
     * JSONResult; the reply's data is turned back into JSON and read as AppGroupInfo.
     */
    public static AppGroupInfo getAppGroup(String groupId, String appKey, String namespace, String namespaceSource) {
        AppGroupInfo appGroupInfo = null;
        String domain = ConfigUtil.getWorkerConfig().getString("domainName");
        if (StringUtils.isNotBlank(domain)) {
            String url;
            // namespace is sent only when not null, and namespaceSource only along with it and
            // when not blank; namespace ns with a blank source gives ?groupId=g&namespace=ns.
            if (namespace != null) {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId
                    + "&namespace=" + namespace;
                if (StringUtils.isNotBlank(namespaceSource)) {
                    url += "&namespaceSource=" + namespaceSource;
                }
            } else {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId;
            }
            // Appended after the other parameters, so appKey comes last in the query when given.
            url += appKeyParam(appKey);
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
                if (jsonResponse != null) {
                    JSONResult jsonResult = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
                    if (jsonResult != null) {
                        appGroupInfo = JsonUtil.fromJson(JsonUtil.toJson(jsonResult.getData()), AppGroupInfo.class);
                    }
                }
            } catch (Throwable e) {
                LOGGER.warn("getAppGroup groupid={} error, url={} {}", groupId, url, e.getMessage());
            }
        }
        return appGroupInfo;
    }

    /**
     * Same query as getAppGroup on the id path; 0 stands for no id, from a blank domainName, a
     * failed call or unusable data.
     */
    public static long getAppGroupId(String groupId, String appKey, String namespace, String namespaceSource) {
        long appGroupId = 0;
        String domain = ConfigUtil.getWorkerConfig().getString("domainName");
        if (StringUtils.isNotBlank(domain)) {
            String url;
            if (namespace != null) {
                url = "http://" + domain + APP_GROUP_ID_URL + "?groupId=" + groupId
                    + "&namespace=" + namespace;
                if (StringUtils.isNotBlank(namespaceSource)) {
                    url += "&namespaceSource=" + namespaceSource;
                }
            } else {
                url = "http://" + domain + APP_GROUP_ID_URL + "?groupId=" + groupId;
            }
            url += appKeyParam(appKey);
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
                if (jsonResponse != null) {
                    JSONResult jsonResult = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
                    if (jsonResult != null) {
                        // The data is read as a String; NumberUtils.toLong gives 0 for null or
                        // non-numeric text, and data of another type throws ClassCastException,
                        // caught below, so the result is still 0.
                        appGroupId = NumberUtils.toLong((String) jsonResult.getData(), 0);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("getAppGroupId error, url={}", url, e);
            }
        }
        return appGroupId;
    }

    /**
     * Only the app key is URL-encoded, as UTF-8, which every Java platform supports; null adds
     * nothing, and "a b" gives "&appKey=a+b".
     */
    private static String appKeyParam(String appKey) {
        try {
            return appKey == null ? "" : "&appKey=" + URLEncoder.encode(appKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the reply as plain text, one server per line, trimming each line and skipping blank
     * ones, so "  s1\n\n s2 " gives [s1, s2]; a non-200 status or a failed call gives an empty
     * list.
     */
    public static List<String> getVipServerList(String addressServerDomain, String port) {
        List<String> serverList = Lists.newArrayList();
        String url = null;
        try {
            url = String.format("http://%s:%s/schedulerx2/consolelist", addressServerDomain,
                port);

            HttpResponse<String> response = Unirest.get(url).asString();
            if (response != null && response.getStatus() == 200) {
                BufferedReader reader = new BufferedReader(new StringReader(response.getBody()));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line)) {
                        serverList.add(StringUtils.trim(line));
                    }
                }
            }
            return serverList;
        } catch (Exception ex) {
            LOGGER.warn("Fetch domainName from address server error, url={}.", url);
        }
        return serverList;
    }

    /**
     * Port of the address server: system property address.server.port, then the worker config,
     * then the environment variable address_server_port; a blank, zero or negative value falls
     * back to 8080.
     */
    private static String getAddressServerPort() {
        String addressPort = System.getProperty("address.server.port");
        if (StringUtils.isBlank(addressPort)) {
            addressPort = (String)ConfigUtil.getWorkerConfig().getProperty("address.server.port");
        }
        if (StringUtils.isBlank(addressPort)) {
            addressPort = System.getenv("address.server.port".replace(".", "_"));
        }
        if (StringUtils.isBlank(addressPort) || Integer.parseInt(addressPort) <= 0) {
            addressPort = "8080";
        }
        // The chosen port is stored in the worker config, so a later call finds it there unless
        // the system property is set, which is read first.
        ConfigUtil.getWorkerConfig().setProperty("address.server.port", addressPort);
        return addressPort;
    }

    /**
     * Looks in a different order from the port: worker config first, then the system property,
     * then the environment variable address_server_domain. A found domain is stored in the config,
     * so later calls stop at the first lookup; blank when none is set.
     */
    public static String getAddressServerDomain() {
        String domainName = ConfigUtil.getWorkerConfig().getString("address.server.domain");
        if (StringUtils.isBlank(domainName)) {
            domainName = System.getProperty("address.server.domain");
        }

        if (StringUtils.isBlank(domainName)) {
            domainName = System.getenv("address.server.domain".replace(".", "_"));
        }

        if (StringUtils.isNotBlank(domainName)) {
            ConfigUtil.getWorkerConfig().setProperty("address.server.domain", domainName);
        }

        return domainName;
    }

    /**
     * Returns "" without a request when no address server domain is set, and "" when the server
     * lists none.
     */
    public static String getDomainFromHttpServer() {
        String addressDomain = getAddressServerDomain();

        if (StringUtils.isBlank(addressDomain)) {
            return "";
        }

        List<String> serverList = getVipServerList(addressDomain, getAddressServerPort());
        if (CollectionUtils.isNotEmpty(serverList)) {
            int index = 0;
            // With one server the index stays 0; with several, Random picks one uniformly.
            if (serverList.size() > 1) {
                Random random = new Random();
                index = random.nextInt(serverList.size());
            }
            return serverList.get(index);
        }
        return "";
    }

    /**
     * Asks for the meta info of the groups, joined by commas, in one namespace; namespaceSource is
     * added only when not blank.
     */
    public static Map<String, Object> fetchMetaInfoFromConsole(String namespace, String namespaceSource, List<String> groupIds) throws Exception {
        String url = null;
        try {
            String domain = ConfigUtil.getWorkerConfig().getString("domainName");
            if (StringUtils.isBlank(namespaceSource)) {
                url = "http://" + domain + "/worker/v1/meta/get"
                    + "?namespace=" + namespace
                    + "&groups=" + StringUtils.join(groupIds, ",");
            } else {
                // 增加 namespace source 供 console 调用
                url = "http://" + domain + "/worker/v1/meta/get"
                    + "?namespace=" + namespace
                    + "&namespaceSource=" + namespaceSource
                    + "&groups=" + StringUtils.join(groupIds, ",");
            }

            // 增加 encode key 供 console 识别
            url = url + "&encodeKey=true";
            // 增加 supportLogService
            url = url + "&supportLogService=true";

            // encodeKey=true and supportLogService=true are sent on every call; a non-200 status
            // falls through to return null.
            HttpResponse<JsonNode> response = Unirest.get(url).asJson();
            if (response != null && response.getStatus() == 200) {
                JSONResult jsonResult = JsonUtil.fromJson(response.getBody().toString(), JSONResult.class);
                return (Map<String, Object>)jsonResult.getData();
            }
        } catch (Exception ex) {
            // Unlike the other lookups here, a failure is logged and then rethrown to the caller.
            LOGGER.error("fetch metaInfo from console error, url={}", url, ex);
            throw ex;
        }
        return null;
    }

    /**
     * Returns one console from the list served at CONSOLE_LIST_URL on domain, picked with Random;
     * null when the call fails, the status is not 200 or the list is empty.
     */
    public static String getRandomConsoleIp(String domain) {
        String console = null;

        String url = "http://" + domain + CONSOLE_LIST_URL;
        try {
            HttpResponse<JsonNode> response = Unirest.get(url).asJson();
            if (response != null && response.getStatus() == 200) {
                JSONResult jsonResult = JsonUtil.fromJson(response.getBody().toString(), JSONResult.class);
                List<String> consoleList = (List<String>)jsonResult.getData();
                if (CollectionUtils.isNotEmpty(consoleList)) {
                    int index = new Random().nextInt(consoleList.size());
                    console = consoleList.get(index);
                }
            }
        } catch (Exception e) {
            LOGGER.error("get consolelist error, url={}", url, e);
        }
        return console;
    }
}
