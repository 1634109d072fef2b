/*
 * Submits dataworks jobs from the StandIn's server to a worker in this JVM and checks that each
 * job ends the way its DataWorks node run ended, with the node's log lines copied into the job
 * log. start sends the worker's logs to a temporary directory, where jobLog and the RUNNING-report
 * search read them, and gives the worker the same access key pair the DataWorks client uses. Each
 * test sets the worker's keys again before submitting, because the third test changes them. A job
 * is described by profile's JSON content, plus job parameters passed to the node run and, for a
 * rerun, instance parameters naming an existing node instance.
 */
package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.aliyun.dataworks_public20200518.Client;
import com.aliyun.dataworks_public20200518.models.GetInstanceRequest;
import com.aliyun.dataworks_public20200518.models.ListManualDagInstancesRequest;
import com.aliyun.dataworks_public20200518.models.RunManualDagNodesRequest;
import com.aliyun.teaopenapi.models.Config;

/**
 * DataWorks jobs submitted from the server stand-in: the worker runs the node on the DataWorks
 * service (in-process stand-in) with the key of its settings and follows it to its end.
 */
public class DataWorksJobTest {
    private static final String KEY_ID = "dw-key";
    private static final String KEY_SECRET = "dw-secret";

    private static File logDir;
    private static StandIn standIn;
    private static SchedulerxWorker worker;

    @BeforeClass
    public static void start() throws Exception {
        logDir = Files.createTempDirectory("dataworks-job").toFile();
        // Set before the worker starts, so the log files the tests read are written to logDir.
        System.setProperty("schedulerx.log.dir", logDir.getPath());
        System.setProperty("dataworks.accessKeyId", KEY_ID);
        System.setProperty("dataworks.accessKeySecret", KEY_SECRET);
        standIn = new StandIn();
        worker = standIn.newWorker();
        worker.setAliyunAccessKey(KEY_ID);
        worker.setAliyunSecretKey(KEY_SECRET);
        worker.init();
        // The first test depends on the worker being registered, so start waits up to 15 s for its
        // heartbeat.
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void nodesEndAsTheirRunsAndTheirLogsGoToTheJobLog() throws Exception {
        worker.setAliyunAccessKey(KEY_ID);
        worker.setAliyunSecretKey(KEY_SECRET);
        // An instance that ended before the job: the job's instance parameters ask for a rerun of it.
        // cn-qingdao is served on the endpoint without a region.
        Config config = new Config().setAccessKeyId(KEY_ID).setAccessKeySecret(KEY_SECRET);
        config.endpoint = "dataworks.aliyuncs.com";
        Client client = new Client(config);
        // duration=0 lets this run end at once, giving an already finished node instance that the
        // rerun job asks to restart.
        Long dagId = client.runManualDagNodes(new RunManualDagNodesRequest().setProjectName("p")
            .setIncludeNodeIds("730001").setNodeParameters("duration=0")).getBody().getDagId();
        Long nodeInstanceId = client.listManualDagInstances(new ListManualDagInstancesRequest()
            .setDagId(dagId.toString())).getBody().getInstances().get(0).getInstanceId();
        // Gives that run time to finish before the rerun job is submitted.
        Thread.sleep(1500);

        // Three jobs are submitted together: a one-second success, a one-second failure forced by
        // result=FAILURE, and a rerun. The single quotes keep a value that contains spaces as one
        // field.
        long success = standIn.submit("type=dataworks content=" + profile("710001", "cn-hangzhou") + " params=duration=1");
        long failure = standIn.submit("type=dataworks content=" + profile("720001", "cn-hangzhou")
            + " params='result=FAILURE duration=1'");
        long rerun = standIn.submit("type=dataworks content=" + profile("730001", "cn-qingdao")
            + " instParams='{\"dataWorksDagId\":" + dagId + ",\"nodeInstanceId\":" + nodeInstanceId + "}'");

        // Only the first wait gets 60 s; the three jobs were submitted together, so the later
        // waits are shorter.
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(success, 60000);
        assertEquals(entry.result, "SUCCESS", entry.status);
        assertTrue(entry.result, entry.result.contains("Execute dataworks task success."));
        assertTrue(jobLog(success).contains("node 710001 finished"));

        entry = standIn.awaitEnd(failure, 10000);
        assertEquals(entry.result, "FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains("Execute dataworks task failed."));
        assertTrue(jobLog(failure).contains("ERROR node 720001 failed"));

        entry = standIn.awaitEnd(rerun, 10000);
        assertEquals(entry.result, "SUCCESS", entry.status);
        // The rerun works on the node instance it was given, and the result names that same id.
        assertTrue(entry.result, entry.result.contains("\"nodeInstanceId\":" + nodeInstanceId));
        assertTrue(jobLog(rerun).contains("instance restarted"));
    }

    @Test
    public void aKilledNewRunStopsItsNodeInstance() throws Exception {
        worker.setAliyunAccessKey(KEY_ID);
        worker.setAliyunSecretKey(KEY_SECRET);
        long id = standIn.submit("type=dataworks content=" + profile("750001", "cn-hangzhou") + " params=duration=60");
        // the node instance of the new run, from the worker's RUNNING report
        Matcher running = Pattern.compile("reportTaskStatus instanceId=" + id + "_" + id
            + "_0 .*status=RUNNING.*\"nodeInstanceId\":(\\d+)").matcher("");
        long end = System.currentTimeMillis() + 10000;
        // Polls the worker log every 200 ms for up to 10 s. If the report never appears, the last
        // find fails and group(1) below throws IllegalStateException.
        while (!running.reset(new String(Files.readAllBytes(new File(logDir, "schedulerx-worker.log").toPath()),
            StandardCharsets.UTF_8)).find() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // The kill is sent through the StandIn's server while the 60 s node run is still going.
        standIn.server.execute("kill " + id);
        assertEquals("killed from server", standIn.awaitEnd(id, 10000).result);
        Config config = new Config().setAccessKeyId(KEY_ID).setAccessKeySecret(KEY_SECRET);
        config.endpoint = "dataworks.cn-hangzhou.aliyuncs.com";
        // The node instance itself must have been stopped: read through the cn-hangzhou regional
        // endpoint, its status is FAILURE.
        assertEquals("FAILURE", new Client(config).getInstance(new GetInstanceRequest()
            .setInstanceId(Long.valueOf(running.group(1)))).getBody().getData().getStatus());
    }

    @Test
    public void aRefusedKeyAMissingKeyAndAnUnknownInstanceFailTheJobWithTheirMessages() throws Exception {
        worker.setAliyunAccessKey(KEY_ID);
        // The right id with the wrong secret fails the signature check, and its code and message
        // become the job result.
        worker.setAliyunSecretKey("other-secret");
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(
            standIn.submit("type=dataworks content=" + profile("740001", "cn-hangzhou")), 10000);
        assertEquals("FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains(
            "SignatureDoesNotMatch: Specified signature is not matched with our calculation."));

        // An empty access key id fails the job with the worker's own message.
        worker.setAliyunAccessKey("");
        entry = standIn.awaitEnd(standIn.submit("type=dataworks content=" + profile("740001", "cn-hangzhou")), 10000);
        assertEquals("FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains("execute dataworks task ak can't be null."));

        worker.setAliyunAccessKey(KEY_ID);
        worker.setAliyunSecretKey(KEY_SECRET);
        // A node instance id that DataWorks does not know makes the restart fail, and DataWorks'
        // message becomes the job result.
        entry = standIn.awaitEnd(standIn.submit("type=dataworks content=" + profile("740001", "cn-hangzhou")
            + " instParams='{\"nodeInstanceId\":999999}'"), 10000);
        assertEquals("FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains("restart failed. Instance 999999 does not exist."));
    }

    private static String profile(String taskIds, String region) {
        // Wrapped in single quotes so the JSON stays one submit field; taskIds gives the node to
        // run and region the DataWorks region.
        return "'{\"projectName\":\"demo\",\"taskIds\":\"" + taskIds + "\",\"flowName\":\"f\",\"region\":\"" + region + "\"}'";
    }

    /**
     * The job log that the worker's log collector gathered for the instance's task.
     */
    private static String jobLog(long instanceId) throws Exception {
        String log = new String(Files.readAllBytes(new File(logDir, "schedulerx-client.log").toPath()),
            StandardCharsets.UTF_8);
        // Collector lines for a task hold |id_id_0|| before their text and end at the next ||.
        // Each match from the start of the key up to that || is appended, so the result contains
        // the key and text of every line the task logged.
        String key = "|" + instanceId + "_" + instanceId + "_0||";
        StringBuilder jobLog = new StringBuilder();
        for (int at = log.indexOf(key); at >= 0; at = log.indexOf(key, at + 1)) {
            jobLog.append(log, at, log.indexOf("||", at + key.length()));
        }
        return jobLog.toString();
    }
}
