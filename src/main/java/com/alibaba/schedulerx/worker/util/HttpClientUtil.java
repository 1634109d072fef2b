package com.alibaba.schedulerx.worker.util;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The pooled HTTP client that HTTP jobs share.
 */
public class HttpClientUtil {

    private static volatile CloseableHttpClient httpClient = null;

    /**
     * The shared client, made on the first call with a pool of maxTotalConnections connections
     * (also the limit per host).
     */
    public static CloseableHttpClient getCloseableHttpClient(int maxTotalConnections) {
        if (httpClient == null) {
            synchronized (HttpClientUtil.class) {
                if (httpClient == null) {
                    PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
                    connectionManager.setMaxTotal(maxTotalConnections);
                    connectionManager.setDefaultMaxPerRoute(maxTotalConnections);
                    httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
                }
            }
        }
        return httpClient;
    }
}
