/*
 * Starts the example Spring Boot application in this JVM against a StandIn, lets the StandIn's
 * server submit instances, and checks what the ElasticJob demo jobs and the @SchedulerX method
 * produce. start points the Aliyun client's endpoint and the application's domainName at the
 * StandIn before the context starts, then waits for the group's heartbeat so the tests have a
 * registered worker. The tests read the created jobs back through
 * SchedulerxJobAutoConfigurationTest.job and the runs through the demo jobs' static lists.
 */
package com.alibaba.schedulerx.plugin.elasticjob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.shardingsphere.elasticjob.api.ShardingContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import com.alibaba.schedulerx.plugin.elasticjob.example.DemoDataflowJob;
import com.alibaba.schedulerx.plugin.elasticjob.example.DemoSimpleJob;
import com.alibaba.schedulerx.plugin.elasticjob.example.ElasticJobExampleApplication;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.StandIn;
import com.aliyuncs.DefaultAcsClient;
import com.google.gson.JsonObject;

/**
 * The Spring Boot example against the stand-in: the worker starts as a bean, the jobs that the
 * auto-configuration created run when the stand-in submits them, and so does the @SchedulerX
 * method that spring.factories' post processor registered.
 */
public class ElasticJobExampleTest {
    private static StandIn standIn;
    private static ConfigurableApplicationContext app;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        // Set before the context starts, so the OpenAPI client that the auto-configuration builds
        // creates its jobs on the StandIn.
        System.setProperty(DefaultAcsClient.ENDPOINT_SETTING, standIn.domain());
        System.setProperty("hsf.server.ip", "127.0.0.1");
        // These arguments override elasticjob-example.properties, so the worker joins the group
        // and app key that the StandIn knows.
        app = ElasticJobExampleApplication.builder().run("--spring.schedulerx2.domainName=" + standIn.domain(),
            "--spring.schedulerx2.groupId=" + StandIn.GROUP, "--spring.schedulerx2.appKey=" + StandIn.APP_KEY);
        // Waits up to 15 s for the worker's first heartbeat; the tests submit to the group and
        // need the worker registered.
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The application and its worker are closed before the StandIn's server stops.
        app.close();
        standIn.server.stop();
    }

    @Test
    public void simpleJobRunsEachShardWithItsItemAndParameter() throws Exception {
        JsonObject job = SchedulerxJobAutoConfigurationTest.job(standIn, "simpleJob");
        // The submit string is built from the job as the console holds it, so the worker receives
        // the className, mode and parameters that the auto-configuration sent.
        long id = standIn.submit("job=" + job.get("jobId").getAsLong() + " name=simpleJob mode="
            + job.get("executeMode").getAsString() + " class=" + job.get("className").getAsString()
            + " params=" + job.get("parameters").getAsString());
        assertEquals("SUCCESS", standIn.awaitEnd(id, 10000).status);
        List<String> shards = new ArrayList<String>();
        for (ShardingContext context : DemoSimpleJob.EXECUTED) {
            shards.add(context.getJobName() + ":" + context.getShardingItem() + "/" + context.getShardingTotalCount()
                + "=" + context.getShardingParameter());
        }
        // Shards are not recorded in a fixed order, so they are sorted before the comparison. The
        // result shows that each of the 3 items got its own sharding parameter.
        shards.sort(null);
        assertEquals("[simpleJob:0/3=Beijing, simpleJob:1/3=Shanghai, simpleJob:2/3=Guangzhou]", shards.toString());
    }

    @Test
    public void dataflowJobProcessesWhatItFetchesUntilNothingIsLeft() throws Exception {
        JsonObject job = SchedulerxJobAutoConfigurationTest.job(standIn, "dataflowJob");
        String submit = "class=" + job.get("className").getAsString() + " params=" + job.get("parameters").getAsString();
        long id = standIn.submit(submit + " name=dataflowJob");
        assertEquals("SUCCESS", standIn.awaitEnd(id, 10000).status);
        // fetchData returns two pages and then an empty list, which ends the run. With job
        // parameter orders, pages 1 and 2 give these four records in this order.
        assertEquals("[orders-1a, orders-1b, orders-2a, orders-2b]", DemoDataflowJob.PROCESSED.toString());

        // The same class under a job name that no ElasticJob configuration knows fails with the
        // message asserted below instead of running.
        ServerStandIn.InstanceEntry unconfigured = standIn.awaitEnd(standIn.submit(submit + " name=otherJob"), 10000);
        assertEquals("FAILED", unconfigured.status);
        assertEquals("jobConfig is null of jobName=otherJob", unconfigured.result);
    }

    @Test
    public void schedulerXMethodRunsAsItsXxljobHandler() throws Exception {
        // No class is given: the xxljob content names the handler helloJob, which
        // DemoSchedulerxJobs.hello answers, and params=world becomes its job parameters.
        long id = standIn.submit("type=xxljob content={\"jobHandler\":\"helloJob\"} params=world");
        ServerStandIn.InstanceEntry end = standIn.awaitEnd(id, 10000);
        assertEquals("SUCCESS", end.status);
        assertEquals("hello world", end.result);
    }
}
