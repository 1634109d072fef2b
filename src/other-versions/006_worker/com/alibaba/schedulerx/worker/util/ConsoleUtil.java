/*
 * Looks up the console server and calls it over HTTP through Unirest. The address-server domain
 * and port are each resolved from an environment variable, then a system property, then worker
 * config, and written back to worker config. getDomainFromHttpServer uses them to fetch the
 * console list and pick one entry. getAppGroupId, authenticateFromConsole and
 * fetchMetaInfoFromConsole build their URLs from the domainName entry in worker config; the first
 * two skip the request and return their default when that entry is blank. Failures are handled per
 * method: most log and return a default, while fetchMetaInfoFromConsole rethrows.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.domain.JSONResult;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.Logger;

public class ConsoleUtil {

    private static final Logger LOGGER = LogFactory.getLogger(ConsoleUtil.class);

    private final static String APP_GROUP_URL = "/worker/v1/appgroup/getId";
    private final static String AUTHENTICATE_URL = "/worker/v1/appgroup/authenticate";

    /**
     * Returns 0 when domainName is blank, the request throws, the body does not parse or the data
     * is not a numeric string. namespaceSource is added to the query only when namespace is
     * non-null and namespaceSource is non-blank.
     */
    public static long getAppGroupId(String groupId, String namespace, String namespaceSource) {
        long appGroupId = 0L;
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("groupId", groupId);

        String domain = ConfigUtil.getWorkerConfig().getString("domainName");
        if (StringUtils.isNotBlank(domain)) {
            String url;
            if (namespace != null) {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId + "&namespace=" + namespace;
                if (StringUtils.isNotBlank(namespaceSource)) {
                    url += "&namespaceSource=" + namespaceSource;
                }
            } else {
                url = "http://" + domain + APP_GROUP_URL + "?groupId=" + groupId;
            }
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.get(url).asJson();
                if (null != jsonResponse) {
                    JSONResult jsonResult =  JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
                    if (null != jsonResult) {
                        // A data value that is not a String throws here and is caught below,
                        // leaving 0. NumberUtils.toLong maps null or non-numeric text to 0, so
                        // "42" gives 42 and "abc" gives 0.
                        appGroupId = NumberUtils.toLong((String)jsonResult.getData(), 0);
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("groupId{} getAppGroupId error" ,groupId, e);
            }
        }
        return appGroupId;
    }

    /**
     * The body is read as plain text with one server per line. Blank lines are dropped and the
     * rest trimmed, so a body of "a", "", " b " gives [a, b]. A non-200 status or any exception
     * leaves the list empty.
     */
    public static List<String> getVipServerList(String addressServerDomain, String port) {
        List<String> serverList = Lists.newArrayList();
        String url = null;
        try {
            url = String.format("http://%s:%s/schedulerx2/consolelist", addressServerDomain, port);
            HttpResponse<String> response = Unirest.get(url).asString();
            if (null != response && response.getStatus() == 200) {
                String content = response.getBody();
                BufferedReader reader = new BufferedReader(new StringReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (StringUtils.isNotBlank(line)) {
                        serverList.add(StringUtils.trim(line));
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Fetch domainName from address server error, url={}.", url, ex);
        }
        return serverList;
    }

    /**
     * The first non-blank value wins, with 8080 as the last fallback. Writing it back means later
     * reads of address.server.port from worker config see the same value.
     */
    private static String getAddressServerPort() {
        String addressPort = System.getenv("address_server_port");
        if (StringUtils.isBlank(addressPort)) {
            addressPort = System.getProperty("address.server.port");
        }
        if (StringUtils.isBlank(addressPort)) {
            addressPort = (String)ConfigUtil.getWorkerConfig().getProperty("address.server.port");
        }
        if (StringUtils.isBlank(addressPort)) {
            addressPort = "8080";
        }
        ConfigUtil.getWorkerConfig().setProperty("address.server.port", addressPort);
        return addressPort;
    }

    /**
     * Unlike the port there is no default, so this can return null or blank. The value is written
     * back to worker config only when it is non-blank.
     */
    public static String getAddressServerDomain() {
        String domainName = System.getenv("address_server_domain");
        if(StringUtils.isBlank(domainName)) {
            domainName = System.getProperty("address.server.domain");
        }
        if(StringUtils.isBlank(domainName)){
            domainName = (String)ConfigUtil.getWorkerConfig().getProperty("address.server.domain");
        }
        if(StringUtils.isNotBlank(domainName)) {
            ConfigUtil.getWorkerConfig().setProperty("address.server.domain", domainName);
        }
        return domainName;
    }

    /**
     * With more than one server the index is drawn at random, which spreads workers across
     * consoles. An empty list gives "".
     */
    public static String getDomainFromHttpServer(){
        List<String> serverList = getVipServerList(getAddressServerDomain(), getAddressServerPort());
        if(CollectionUtils.isNotEmpty(serverList)){
            int index = 0;
            if(serverList.size() > 1){
                Random random = new Random();
                index = random.nextInt(serverList.size());
            }
            return serverList.get(index);
        }
        return "";
    }

    public static JSONResult authenticateFromConsole(String accessKey, String secretKey, String authenticateType, String namespace, String namespaceSource, String groups){
        // Stays the failure result when domainName is blank or the request throws
        // UnirestException. Other exceptions are not caught here and reach the caller.
        JSONResult result = JSONResult.geneFailResult();
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("groups", groups);
        parameterMap.put("accessKey", accessKey);
        parameterMap.put("secretKey", secretKey);
        parameterMap.put("namespace", namespace);
        LOGGER.info("ak:{} type:{}", accessKey, authenticateType);
        parameterMap.put("type", authenticateType);
        // namespace is always put, even when null, but namespaceSource is sent only when it is
        // non-blank.
        if(StringUtils.isNotBlank(namespaceSource)){
            parameterMap.put("namespaceSource", namespaceSource);
        }

        String domain = ConfigUtil.getWorkerConfig().getString("domainName");
        if (StringUtils.isNotBlank(domain)) {
            String url = "http://" + domain + AUTHENTICATE_URL;
            try {
                HttpResponse<JsonNode> jsonResponse = Unirest.post(url).fields(parameterMap).asJson();
                if(null != jsonResponse) {
                    result = JsonUtil.fromJson(jsonResponse.getBody().toString(), JSONResult.class);
                }
            } catch (UnirestException e) {
                LOGGER.error("groupIds: {} authenticate error", groups, e);
            }
        }
        return result;
    }

    /**
     * On a 200 response returns the data field of the parsed result as a map. Any other status
     * returns null. Exceptions are logged with the URL and then rethrown to the caller.
     */
    public static Map<String, Object> fetchMetaInfoFromConsole(String namespace, String namespaceSource, Set<String> groupIds) throws Exception {
        String url = null;
        try {
            String domain = ConfigUtil.getWorkerConfig().getString("domainName");
            if (StringUtils.isBlank(namespaceSource)){
                url = "http://" + domain + "/worker/v1/meta/get?namespace=" + namespace + "&groups=" + StringUtils.join(groupIds, ",");
            } else {
                url = "http://" + domain + "/worker/v1/meta/get?namespace=" + namespace + "&namespaceSource=" + namespaceSource +
                        "&groups=" + StringUtils.join(groupIds, ",");
            }
            HttpResponse<JsonNode> response = Unirest.get(url).asJson();
            if (null != response && response.getStatus() == 200) {
                JSONResult jsonResult = JsonUtil.fromJson(response.getBody().toString(), JSONResult.class);
                return (Map<String, Object>) jsonResult.getData();
            }
            return null;
        } catch (Exception ex) {
            LOGGER.error("fetch metaInfo from console error, url={}.", url, ex);
            throw ex;
        }
    }

}
