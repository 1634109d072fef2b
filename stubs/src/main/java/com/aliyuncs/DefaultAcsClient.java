/*
 * Stand-in for the maker's OpenAPI client (com.aliyuncs.DefaultAcsClient): sends a request as an
 * HTTP form POST to http://<aliyuncs.endpoint>/openapi/<action> of the console stand-in
 * (com.alibaba.schedulerx.stub.server.ConsoleHttp) and reads its JSON answer. The setting
 * aliyuncs.endpoint (a system property, host:port) gives the console's address.
 */
package com.aliyuncs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.aliyuncs.profile.DefaultProfile;
import com.google.gson.Gson;

public class DefaultAcsClient {

    public static final String ENDPOINT_SETTING = "aliyuncs.endpoint";

    private static final Gson GSON = new Gson();

    private final DefaultProfile profile;

    public DefaultAcsClient(DefaultProfile profile) {
        this.profile = profile;
    }

    public <T extends AcsResponse> T getAcsResponse(AcsRequest<T> request) throws IOException {
        String endpoint = System.getProperty(ENDPOINT_SETTING);
        if (endpoint == null || endpoint.trim().isEmpty()) {
            // Without this setting the stub fails, while the library finds the product's domain
            // from the region and the product.
            throw new IllegalStateException("no OpenAPI endpoint: set -D" + ENDPOINT_SETTING
                + "=<host:port of the console stand-in> (the product's domain "
                + profile.getEndpoint(request.getProduct()) + " is not called)");
        }
        StringBuilder form = new StringBuilder();
        // Only the request's own parameters go out, unsigned; the library adds the access key, a
        // signature and other common ones.
        for (Map.Entry<String, String> parameter : request.getQueryParameters().entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(encode(parameter.getKey())).append('=')
                .append(encode(parameter.getValue()));
        }
        String url = (endpoint.startsWith("http") ? endpoint : "http://" + endpoint.trim()) + "/openapi/"
            + request.getActionName();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status but 200 becomes an IOException here, where the library throws
                // ServerException or ClientException.
                throw new IOException(url + " answered HTTP " + connection.getResponseCode());
            }
            return GSON.fromJson(new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8),
                request.getResponseClass());
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) throws IOException {
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
