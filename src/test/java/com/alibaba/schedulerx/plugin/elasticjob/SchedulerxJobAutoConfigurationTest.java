/*
 * Runs the ElasticJob auto-configuration in a bare, non-web Spring context against a StandIn and
 * reads back the jobs it created or updated through the console's GetJobInfo OpenAPI path.
 * startApp prepends the group id, starts the context and closes it at once, so all job creation
 * happens during startup. The jobs stay on the StandIn for the whole class, which lets the second
 * test start twice and compare the results. ElasticJobExampleTest reuses job as well.
 */
package com.alibaba.schedulerx.plugin.elasticjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Configuration;

import com.alibaba.schedulerx.worker.StandIn;
import com.aliyuncs.DefaultAcsClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The auto-configuration creates a job on the console for each configured ElasticJob job, and
 * on a later start updates only the jobs marked overwrite.
 */
public class SchedulerxJobAutoConfigurationTest {
    /**
     * Property prefix; the segment that follows it is the job name, e.g.
     * --schedulerx.jobs.sharded.cron configures the job named sharded.
     */
    private static final String JOBS = "--schedulerx.jobs.";
    private static StandIn standIn;

    /**
     * Declares no beans, so every job the tests see comes from the auto-configuration that this
     * class enables.
     */
    @Configuration
    @EnableAutoConfiguration
    public static class App {
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        // Set before any context starts, so each startApp sends its OpenAPI calls to the StandIn.
        System.setProperty(DefaultAcsClient.ENDPOINT_SETTING, standIn.domain());
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    /**
     * The job of the group on the console stand-in, as GetJobInfo answers it; null when none.
     */
    public static JsonObject job(StandIn standIn, String name) throws Exception {
        // A plain HTTP GET on the StandIn's domain. The success flag decides the answer:
        // data.jobConfigInfo when true, null when false, and data is never read for a missing job.
        URL url = new URL("http://" + standIn.domain() + "/openapi/GetJobInfo?GroupId=" + StandIn.GROUP + "&JobName=" + name);
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject answer = JsonParser.parseReader(reader).getAsJsonObject();
            return answer.get("success").getAsBoolean() ? answer.getAsJsonObject("data").getAsJsonObject("jobConfigInfo") : null;
        }
    }

    private static void startApp(String... args) {
        // One slot more than args: index 0 holds the group id and args are copied in after it, so
        // callers pass only job properties.
        String[] all = new String[args.length + 1];
        all[0] = "--spring.schedulerx2.groupId=" + StandIn.GROUP;
        System.arraycopy(args, 0, all, 1, args.length);
        // The context is closed right after run because creation and update happen during startup,
        // and closing keeps a second start from running beside the first.
        new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run(all).close();
    }

    @Test
    public void createdJobsTakeTypeModeAndTimeFromTheConfiguration() throws Exception {
        // sharded has a count and item parameters, everywhere has a count but no item parameters,
        // and script has no class, only a command line.
        startApp(JOBS + "sharded.elastic-job-class=demo.Sharded", JOBS + "sharded.sharding-total-count=3",
            JOBS + "sharded.sharding-item-parameters=0=a,1=b,2=c", JOBS + "sharded.job-parameter=ignored",
            JOBS + "sharded.cron=0 0/5 * * * ?",
            JOBS + "everywhere.elastic-job-class=demo.Everywhere", JOBS + "everywhere.sharding-total-count=2",
            JOBS + "everywhere.job-parameter=p", JOBS + "everywhere.cron=0/10 * * * * ?",
            JOBS + "script.elastic-job-type=SCRIPT", JOBS + "script.props[script.command.line]=echo hi");

        JsonObject sharded = job(standIn, "sharded");
        // With item parameters the job is expected in sharding mode, and its parameters are the
        // item parameters; the job-parameter value ignored is not sent.
        assertEquals("java/demo.Sharded/sharding/0=a,1=b,2=c", sharded.get("jobType").getAsString() + "/"
            + sharded.get("className").getAsString() + "/" + sharded.get("executeMode").getAsString() + "/"
            + sharded.get("parameters").getAsString());
        // A cron is expected as time type 1 with the expression unchanged.
        assertEquals("1/0 0/5 * * * ?", sharded.get("timeType").getAsString() + "/" + sharded.get("timeExpression").getAsString());

        JsonObject everywhere = job(standIn, "everywhere");
        // everywhere, with a count of 2 and no item parameters, is expected in broadcast mode,
        // carrying its job parameter p.
        assertEquals("broadcast/p", everywhere.get("executeMode").getAsString() + "/" + everywhere.get("parameters").getAsString());
        // Its every-10-seconds cron is expected as time type 4 with expression 10, not as a cron.
        assertEquals("4/10", everywhere.get("timeType").getAsString() + "/" + everywhere.get("timeExpression").getAsString());

        JsonObject script = job(standIn, "script");
        assertEquals("shell/echo hi/standalone", script.get("jobType").getAsString() + "/"
            + script.get("content").getAsString() + "/" + script.get("executeMode").getAsString());
        // A script job is expected as a standalone shell job whose content is the command line,
        // with neither className nor timeType.
        assertFalse(script.has("className") || script.has("timeType"));
    }

    @Test
    public void aLaterStartUpdatesOnlyTheJobsMarkedOverwrite() throws Exception {
        startApp(JOBS + "kept.elastic-job-class=demo.Kept", JOBS + "kept.job-parameter=v1",
            JOBS + "replaced.elastic-job-class=demo.Replaced", JOBS + "replaced.job-parameter=v1");
        // The id is kept to show below that overwrite updates the existing job instead of creating
        // a new one.
        long replacedId = job(standIn, "replaced").get("jobId").getAsLong();

        startApp(JOBS + "kept.elastic-job-class=demo.Kept", JOBS + "kept.job-parameter=v2",
            JOBS + "replaced.elastic-job-class=demo.Replaced", JOBS + "replaced.job-parameter=v2",
            JOBS + "replaced.overwrite=true");

        // kept has no overwrite, so the second start leaves its v1 parameter in place.
        assertEquals("v1", job(standIn, "kept").get("parameters").getAsString());
        JsonObject replaced = job(standIn, "replaced");
        assertEquals("v2", replaced.get("parameters").getAsString());
        assertEquals(replacedId, replaced.get("jobId").getAsLong());
    }
}
