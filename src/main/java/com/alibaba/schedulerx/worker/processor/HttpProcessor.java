/*
 * Runs a job as one HTTP call and turns the response into a job result. preProcess stores a pooled
 * client in a field that process then uses, so preProcess has to run first. process reads the job
 * content as JSON describing the request and builds a GET or POST carrying job metadata headers.
 * It logs the URL, the headers without the cookie and the parameters, executes the call, and
 * passes the response to parseResponse, which judges success in one of three modes. Every
 * exception, timeouts included, becomes a FAILED result instead of propagating, and the response
 * is closed in all cases.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.HttpAttribute;
import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.alibaba.schedulerx.common.domain.enums.HttpRespParseModeEnum;
import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.apache.commons.codec.Charsets;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.util.HttpClientUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HttpProcessor implements JobProcessorEx {
    private LogCollector logCollector = LogCollectorFactory.get();
    protected static final Logger LOGGER = LogFactory.getLogger(HttpProcessor.class);
    /**
     * default socket timeout is 10 seconds
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 10;
    /** default connect timeout is 3 seconds
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 3;
    /**
     * timeout for getting a connection from the pool, in seconds
     */
    private static final int DEFAULT_POOL_CONNECT_TIMEOUT = 5;

    /**
     * Set at the start of each process call and read by parseResponse to tag its log lines, so it
     * holds the id of the most recent call on this instance.
     */
    private String uniqueId = null;

    @Override
    public ProcessResult postProcess(JobContext context) {
        return null;
    }

    @Override
    public void kill(JobContext context) {

    }

    /**
     * Stays null until preProcess runs; process dereferences it without a check, so calling
     * process first fails with a generic error result.
     */
    CloseableHttpClient httpClient = null;

    @Override
    public void preProcess(JobContext context) throws Exception {
        //Instantiate client
        int maxTotalConnections = ConfigUtil.getWorkerConfig().getInt("worker.http.client.maxTotalConnections", 20);
        // Pool size comes from the worker config key, falling back to 20 when it is unset; each
        // preProcess call replaces the field with a fresh client.
        httpClient = HttpClientUtil.getCloseableHttpClient(maxTotalConnections);
    }

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        uniqueId = context.getUniqueId();
        HttpProcessResult processResult = null;
        CloseableHttpResponse httpResponse = null;
        try {
            // The content is JSON mapped onto HttpAttribute (URL, method, timeout, cookie, content
            // type and the response-check settings); a parse failure lands in the Throwable catch
            // below and yields FAILED.
            HttpAttribute httpAttribute = JsonUtil.fromJson(context.getContent(), HttpAttribute.class);
            logCollector.collect(context.getAppGroupId(), uniqueId, "Http Request URL: " + httpAttribute.getUrl(), context.getGroupId());
            HttpRequestBase request = buildHttpRequest(context, httpAttribute);
            // keep cookie values out of the collected log
            List<Header> loggedHeaders = new ArrayList<Header>();
            // The Cookie header is matched case-insensitively and left out of the logged list; the
            // schedulerx-* headers are still logged.
            for (Header header : request.getAllHeaders()) {
                if (!"Cookie".equalsIgnoreCase(header.getName())) {
                    loggedHeaders.add(header);
                }
            }
            logCollector.collect(context.getAppGroupId(), uniqueId, "Http Request Headers: " + JsonUtil.toJson(loggedHeaders), context.getGroupId());
            // Logs the same instance-then-job parameter choice that buildHttpRequest uses for a
            // POST body; it logs "null" when both are empty.
            logCollector.collect(context.getAppGroupId(), uniqueId, "Http Request Parameters: " + getHttpRequestParam(context), context.getGroupId());

            // Socket and connect timeouts thrown here are caught separately below so the message
            // can name the job and the instance.
            httpResponse = httpClient.execute(request);
            // parseResponse returns a non-null result on every branch, so getStatus here is always
            // safe to call.
            processResult = parseResponse(context, httpResponse, httpAttribute);
            if (processResult.getStatus() == InstanceStatus.SUCCESS) {
                logCollector.collect(context.getAppGroupId(), uniqueId, "http callback success", context.getGroupId());
            } else {
                String msg =
                        "http callback failed: " + processResult.getResult();
                logCollector.collect(context.getAppGroupId(), uniqueId, msg, context.getGroupId());
            }
        } catch (SocketTimeoutException | ConnectTimeoutException timeoutException) {
            // Timeout path: the short message goes into the result, and the full stack trace goes
            // to both the worker log and the collected job log.
            String msg =
                    String.format("http execute timeout, jobId=%s, jobInstanceId=%s", context.getJobId(),
                            context.getJobInstanceId());
            processResult = new HttpProcessResult(InstanceStatus.FAILED, msg);
            LOGGER.error(msg, timeoutException);
            logCollector
                    .collect(context.getAppGroupId(), uniqueId,
                            msg + ",throwable: " + ExceptionUtil.getTrace(timeoutException), context.getGroupId());
        } catch (Throwable ex) {
            // Every other error, such as a bad content parse or an I/O failure, also ends as
            // FAILED with the exception message, so process never throws.
            String msg =
                    String.format("http execute error, %s", ExceptionUtil.getMessage(ex));
            processResult = new HttpProcessResult(InstanceStatus.FAILED, msg);
            LOGGER.error(msg, ex);
            logCollector
                    .collect(context.getAppGroupId(), uniqueId, msg + ",throwable: " + ExceptionUtil.getTrace(ex),
                            context.getGroupId());
        } finally {
            //release connection
            if (httpResponse != null) {
                try {
                    // Closing returns the connection to the pool; an IOException here is swallowed
                    // so it cannot replace the result already computed.
                    httpResponse.close();
                } catch (IOException e) {
                    /**
                     * do nothing
                     */
                }
            }
        }
        return processResult;
    }

    /**
     * Instance parameters win over job parameters; for example, instance "" and job "a=1" gives
     * "a=1", and null is returned when both are null or empty.
     */
    private String getHttpRequestParam(JobContext context) {
        String params = null;
        if (StringUtils.isNotEmpty(context.getInstanceParameters())) {
            params = context.getInstanceParameters();
        } else if (StringUtils.isNotEmpty(context.getJobParameters())) {
            params = context.getJobParameters();
        }
        return params;
    }

    private HttpRequestBase buildHttpRequest(JobContext context, HttpAttribute httpAttribute) throws IOException {
        HttpRequestBase request = null;
        // The timeout is in seconds; zero or negative is replaced by 10, which changes the parsed
        // attribute itself, so a timeout of 0 becomes a 10000 ms socket timeout.
        if (httpAttribute.getTimeout() <= 0) {
            httpAttribute.setTimeout(DEFAULT_SOCKET_TIMEOUT);
        }
        // Only the socket timeout comes from the job; the connect timeout (3000 ms) and the
        // pool-wait timeout (5000 ms) are fixed.
        RequestConfig requestConfig =
                RequestConfig.custom().setSocketTimeout(httpAttribute.getTimeout() * 1000)
                        .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT * 1000)
                        .setConnectionRequestTimeout(DEFAULT_POOL_CONNECT_TIMEOUT * 1000).build();
        // The method name is compared case-insensitively; a GET sends no parameters at all,
        // neither as a body nor appended to the URL.
        if ("GET".equalsIgnoreCase(httpAttribute.getMethod())) {
            request = new HttpGet(httpAttribute.getUrl());
        } else if ("POST".equalsIgnoreCase(httpAttribute.getMethod())) {
            request = new HttpPost(httpAttribute.getUrl());
            String params = null;
            if (StringUtils.isNotEmpty(context.getInstanceParameters())) {
                params = context.getInstanceParameters();
            } else if (StringUtils.isNotEmpty(context.getJobParameters())) {
                params = context.getJobParameters();
            }
            // A body is sent only for non-blank parameters; it is form-encoded when the content
            // type is form or blank, JSON when it is application/json, and any other content type
            // sends the POST without a body.
            if (StringUtils.isNotBlank(params)) {
                if ("application/x-www-form-urlencoded".equalsIgnoreCase(httpAttribute.getContentType())
                        || StringUtils.isBlank(httpAttribute.getContentType())) {
                    // The charset is given explicitly as UTF-8 so that non-ASCII parameters are
                    // encoded predictably.
                    ContentType contentType = ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(),
                            Charsets.UTF_8);
                    StringEntity stringEntity = new StringEntity(params, contentType);
                    ((HttpPost) request).setEntity(stringEntity);
                } else if ("application/json".equalsIgnoreCase(httpAttribute.getContentType())) {
                    ContentType contentType = ContentType.create(ContentType.APPLICATION_JSON.getMimeType(),
                            Charsets.UTF_8);
                    StringEntity stringEntity = new StringEntity(params, contentType);
                    ((HttpPost) request).setEntity(stringEntity);
                }
            }
        }
        // setHeader replaces any header with the same name, while the addHeader calls below
        // append; the job name and the user are URL-encoded in UTF-8 so that non-ASCII values fit
        // in a header.
        request.setHeader("Cookie", httpAttribute.getCookie());
        request.setHeader("schedulerx-jobId", String.valueOf(context.getJobId()));
        request.setHeader("schedulerx-groupId", String.valueOf(context.getGroupId()));
        request.setHeader("schedulerx-jobName", URLEncoder.encode(context.getJobName(), Charsets.UTF_8.name()));

        // The schedule and data times are sent as epoch milliseconds.
        request.addHeader("schedulerx-scheduleTimestamp", String.valueOf(context.getScheduleTime().getMillis()));
        request.addHeader("schedulerx-dataTimestamp", String.valueOf(context.getDataTime().getMillis()));
        request.addHeader("schedulerx-user", URLEncoder.encode(context.getUser(), Charsets.UTF_8.name()));
        request.addHeader("schedulerx-maxAttempt", String.valueOf(context.getMaxAttempt()));
        request.addHeader("schedulerx-attempt", String.valueOf(context.getAttempt()));
        request.addHeader("schedulerx-jobInstanceId", String.valueOf(context.getJobInstanceId()));

        // The per-request config overrides the client defaults with the timeouts computed above.
        request.setConfig(requestConfig);
        return request;
    }

    private HttpProcessResult parseResponse(JobContext context, HttpResponse httpResponse,
                                      HttpAttribute httpAttribute) throws IOException {
        HttpProcessResult result = null;
        // A null parse mode fails before the response is looked at.
        Integer respParseMode = httpAttribute.getRespParseMode();
        if (respParseMode == null) {
            return new HttpProcessResult(InstanceStatus.FAILED,
                    String.format("invalid response parse mode=%s", respParseMode));
        }
        if (httpResponse == null || httpResponse.getStatusLine() == null) {
            return new HttpProcessResult(InstanceStatus.FAILED, "invalid response info");
        }

        int responseCode = httpResponse.getStatusLine().getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        String content = null;
        if (entity != null) {
            // The body is read once into content and reused by every mode below; it is logged in
            // full.
            content = EntityUtils.toString(entity);
            logCollector.collect(context.getAppGroupId(), uniqueId, "Http response content: " + content, context.getGroupId());
        } else {
            logCollector.collect(context.getAppGroupId(), uniqueId, "Http response content is null", context.getGroupId());
        }

        // JSON mode needs status 200 and a JSON object whose respKey field, read as a string,
        // equals respValue; for example, respKey "code", respValue "0" and the body {"code":0}
        // give "0", which is SUCCESS.
        if (respParseMode.equals(HttpRespParseModeEnum.CUSTOMIZE_JSON.getValue())) {
            if (responseCode == 200) {
                if (entity != null) {
                    JsonObject jsonObject = null;
                    try {
                        jsonObject = JsonParser.parseString(content).getAsJsonObject();
                        String respVal = jsonObject.get(httpAttribute.getRespKey()).getAsString();
                        if (!httpAttribute.getRespValue().equals(respVal)) {
                            String msg =
                                    String.format("The returned value is different from the expected value: %s",
                                            jsonObject.toString());
                            result = new HttpProcessResult(InstanceStatus.FAILED, msg);
                        } else {
                            result = new HttpProcessResult(InstanceStatus.SUCCESS, jsonObject.toString());
                        }
                    } catch (JsonParseException jsonParseException) {
                        // Only malformed JSON lands here; a valid non-object body or a missing key
                        // throws other exceptions, which process turns into its generic failure.
                        String msg =
                                String.format("Json parse failed: the response is not JsonObject");
                        LOGGER.error(msg, jsonParseException);
                        result = new HttpProcessResult(InstanceStatus.FAILED, msg);
                    }
                } else {
                    result = new HttpProcessResult(InstanceStatus.FAILED, "httpResponse entity is null");
                }

            } else {
                String msg = String.format("http response code is not 200, response code=%s, "
                                + "uri=%s, jobId=%s, jobInstanceId=%s",
                        responseCode, httpAttribute.getUrl(), context
                                .getJobId()
                        , context.getJobInstanceId());
                LOGGER.error(msg);
                result = new HttpProcessResult(InstanceStatus.FAILED, msg);
            }
        } else if (respParseMode.equals(HttpRespParseModeEnum.RESPONSE_CODE.getValue())) {
            // Code mode accepts any status, including non-200, when it equals respCode, and
            // returns the body (possibly null) as the result.
            if (!httpAttribute.getRespCode().equals(responseCode)) {
                String msg = String.format("http responseCode is different from the expected value,"
                                + "expected value=%s, actual value=%s",
                        httpAttribute.getRespCode(), responseCode);
                result = new HttpProcessResult(InstanceStatus.FAILED, msg);
            } else {
                result = new HttpProcessResult(InstanceStatus.SUCCESS, content);
            }
        } else if (respParseMode.equals(HttpRespParseModeEnum.CUSTOMIZE_STRING.getValue())) {
            // String mode needs status 200 and an exact, case-sensitive match of the whole body
            // with respStr.
            if (responseCode == 200) {
                if (entity != null) {
                    if (!StringUtils.equals(content, httpAttribute.getRespStr())) {
                        String msg = String.format("http returned value different from the expected value,"
                                        + " expected value=%s, actual value=%s",
                                httpAttribute.getRespStr(), content);
                        result = new HttpProcessResult(InstanceStatus.FAILED, msg);
                    } else {
                        result = new HttpProcessResult(InstanceStatus.SUCCESS, content);
                    }
                } else {
                    // With no entity, content is null, so this is reported as a mismatch with
                    // actual value null.
                    String msg = String.format("http returned value different from the expected value,"
                                    + " expected value=%s, actual value=%s",
                            httpAttribute.getRespStr(), content);
                    result = new HttpProcessResult(InstanceStatus.FAILED, msg);
                }

            } else {
                String msg = String.format("http response code is not 200,"
                                + "response code=%s, "
                                + "uri=%s, jobId=%s, jobInstanceId=%s",
                        responseCode,
                        httpAttribute.getUrl(),
                        context.getJobId(),
                        context.getJobInstanceId());
                LOGGER.error(msg);
                result = new HttpProcessResult(InstanceStatus.FAILED, msg);
            }
        } else {
            // Any mode value that is not one of the three known modes fails.
            result = new HttpProcessResult(InstanceStatus.FAILED,
                    String.format("invalid response parse mode=%s", respParseMode));
        }
        return result;
    }

}
