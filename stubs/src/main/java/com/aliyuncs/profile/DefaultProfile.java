/*
 * Stand-in for the maker's OpenAPI client profile (com.aliyuncs.profile): the region and the
 * endpoints of the products.
 */
package com.aliyuncs.profile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultProfile {

    private static final Map<String, String> ENDPOINTS = new ConcurrentHashMap<String, String>();

    private final String regionId;

    private DefaultProfile(String regionId) {
        this.regionId = regionId;
    }

    /**
     * The stand-in signs no request, so the access key is not kept.
     */
    public static DefaultProfile getProfile(String regionId, String accessKeyId, String accessKeySecret) {
        return new DefaultProfile(regionId);
    }

    /**
     * Records the domain of the product in the region. The stand-in client does not call it: it
     * sends to the console stand-in that the setting aliyuncs.endpoint names.
     */
    public static void addEndpoint(String regionId, String product, String domain) {
        ENDPOINTS.put(regionId + "/" + product, domain);
    }

    public String getEndpoint(String product) {
        return ENDPOINTS.get(regionId + "/" + product);
    }
}
