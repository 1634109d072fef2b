/*
 * Checks the OpenAPI request classes from two sides: which parameters a filled request puts in its
 * parameter map, and which malformed configs preRun or a setter refuses with a
 * RequestCheckException. fill gives any JobBaseConfig the fields all the tests share (name,
 * standalone mode, a TimeConfig and an empty JobMonitorInfo), so each case changes one thing from
 * an otherwise complete config. javaJob wraps a Java config in a create request, and assertRefused
 * turns an expected refusal into an assertion on its message.
 */
package com.alibaba.schedulerx.common.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.schedulerx.common.exception.RequestCheckException;
import com.alibaba.schedulerx.common.sdk.common.JavaJobConfig;
import com.alibaba.schedulerx.common.sdk.common.JobBaseConfig;
import com.alibaba.schedulerx.common.sdk.common.JobConfigInfo;
import com.alibaba.schedulerx.common.sdk.common.JobMonitorInfo;
import com.alibaba.schedulerx.common.sdk.common.NumValue;
import com.alibaba.schedulerx.common.sdk.common.ScriptJobConfig;
import com.alibaba.schedulerx.common.sdk.common.TimeConfig;
import com.alibaba.schedulerx.common.sdk.request.CreateJavaJobRequest;
import com.alibaba.schedulerx.common.sdk.request.CreateScriptJobRequest;
import com.alibaba.schedulerx.common.sdk.request.GetJobInstanceRequest;
import com.alibaba.schedulerx.common.sdk.request.StopWfInstanceRequest;
import com.alibaba.schedulerx.common.sdk.request.UpdateJobRequest;

/**
 * What a filled OpenAPI request sends, and the bad requests that preRun refuses.
 */
public class SdkRequestTest {

    /** A java job config with a bounded number field, to check the NumValue mark. */
    static class BoundedJavaJobConfig extends JavaJobConfig {
        /**
         * preRun's check reads this mark, and the second test shows the bound is inclusive: 10
         * passes, while 11 is refused with exactly this message.
         */
        @NumValue(min = 1, max = 10, message = "shards must be 1..10")
        private int shards;

        BoundedJavaJobConfig(int shards) {
            super("com.demo.HelloProcessor");
            this.shards = shards;
        }
    }

    /**
     * Returns the very object it was given, typed as the caller's subclass, so a call can be
     * nested in javaJob or assigned without a cast. expression may be null or blank; the tests use
     * that to reach the timeExpression check, or to build API-type jobs that pass without an
     * expression.
     */
    private static <T extends JobBaseConfig> T fill(T config, int timeType, String expression) {
        config.setName("hello");
        config.setExecuteMode("standalone");
        TimeConfig timeConfig = new TimeConfig(timeType);
        timeConfig.setTimeExpression(expression);
        config.setTimeConfig(timeConfig);
        config.setJobMonitorInfo(new JobMonitorInfo());
        return config;
    }

    private static CreateJavaJobRequest javaJob(JavaJobConfig config) {
        CreateJavaJobRequest request = new CreateJavaJobRequest();
        request.setJavaJobConfig(config);
        return request;
    }

    /**
     * Passes only when check throws a RequestCheckException whose message contains expected. A
     * normal return reaches fail, and any other exception type is not caught, so it fails the test
     * as well.
     */
    private static void assertRefused(String expected, Runnable check) {
        try {
            check.run();
            fail("accepted, expected refusal: " + expected);
        } catch (RequestCheckException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }

    @Test
    public void filledRequestsGiveWhatIsSent() {
        JavaJobConfig config = fill(new JavaJobConfig("com.demo.HelloProcessor"), TimeConfig.CRORN_TYPE, "0 * * * * ?");
        config.setJarUrl("file:/tmp/hello.jar");
        CreateJavaJobRequest request = javaJob(config);
        request.setGroupId("demo.group");
        request.setNamespace("ns-1");
        // preRun is called before the map is read, so the assertions below see the request as it
        // would be sent after its checks.
        request.preRun();
        Map<String, Object> params = request.getParameterMap();
        // content is removed before the comparison. It holds the job config as JSON, here only
        // className and jarUrl, while name, mode and time go out as separate parameters; the map
        // left over is printed sorted by key through the TreeMap.
        assertEquals("{\"className\":\"com.demo.HelloProcessor\",\"jarUrl\":\"file:/tmp/hello.jar\"}", params.remove("content"));
        // jobType=java and contentType=1 are never set by the test, so they come from the request
        // or its config type. CRORN_TYPE is sent as timeType=1.
        assertEquals("{contentType=1, executeMode=standalone, groupId=demo.group, jobType=java, name=hello, "
            + "namespace=ns-1, timeExpression=0 * * * * ?, timeType=1}", new TreeMap<>(params).toString());
        StopWfInstanceRequest stop = new StopWfInstanceRequest();
        stop.setWorkflowId(7L);
        stop.setWfInstanceId(70L);
        // A request with only two ids set sends exactly those two parameters, and the longs print
        // without a suffix.
        assertEquals("{wfInstanceId=70, workflowId=7}", new TreeMap<>(stop.getParameterMap()).toString());
        JobConfigInfo info = fill(new JobConfigInfo(), TimeConfig.FIXRATE_TYPE, "30");
        info.setJobType("java");
        info.setClassName("com.demo.HelloProcessor");
        UpdateJobRequest update = new UpdateJobRequest();
        update.setJobConfigInfo(info);
        // No jarUrl is set here, so content holds only className.
        assertEquals("{\"className\":\"com.demo.HelloProcessor\"}", update.getParameterMap().get("content"));
        // An id that was never set reads back as null rather than 0.
        assertNull(new GetJobInstanceRequest().getJobInstanceId());
    }

    @Test
    public void preRunRefusesMissingAndOutOfRangeFields() {
        // A create request that has no config at all is refused by preRun.
        assertRefused("javaJobConfig is null", () -> new CreateJavaJobRequest().preRun());
        JavaJobConfig noName = fill(new JavaJobConfig("a.B"), TimeConfig.CRORN_TYPE, "0 * * * * ?");
        noName.setName(null);
        assertRefused("name can not be null", () -> javaJob(noName).preRun());
        // 11 is above max, so the NumValue message itself is the refusal. API_TYPE with a null
        // expression passes the time check, as the next line proves, so that check cannot refuse
        // first.
        assertRefused("shards must be 1..10", () -> javaJob(fill(new BoundedJavaJobConfig(11), TimeConfig.API_TYPE, null)).preRun());
        // The boundary value 10 is accepted; a refusal here would throw and fail the test.
        javaJob(fill(new BoundedJavaJobConfig(10), TimeConfig.API_TYPE, null)).preRun();
    }

    @Test
    public void preRunRefusesWhatEachRequestForbids() {
        // Cron with a null expression and second-delay with a single space are both refused, so a
        // blank expression counts as missing.
        assertRefused("must set timeExpression", () -> javaJob(fill(new JavaJobConfig("a.B"), TimeConfig.CRORN_TYPE, null)).preRun());
        assertRefused("must set timeExpression", () -> javaJob(fill(new JavaJobConfig("a.B"), TimeConfig.SECOND_DELAY_TYPE, " ")).preRun());
        ScriptJobConfig script = fill(new ScriptJobConfig("shell", "echo hi"), TimeConfig.API_TYPE, null);
        // parallel mode is refused for a script job, and the message names the two modes that are
        // accepted.
        script.setExecuteMode("parallel");
        CreateScriptJobRequest scriptJob = new CreateScriptJobRequest();
        scriptJob.setScriptJobConfig(script);
        assertRefused("only support standalone and broadcast", scriptJob::preRun);

        JobConfigInfo info = fill(new JobConfigInfo(), TimeConfig.API_TYPE, null);
        info.setJobType("java");
        // UpdateJobRequest checks its config in setJobConfigInfo, not in preRun: a java job
        // without className is refused as soon as it is set.
        assertRefused("className can not be blank", () -> new UpdateJobRequest().setJobConfigInfo(info));
    }
}
