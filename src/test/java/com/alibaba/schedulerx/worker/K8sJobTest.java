package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.processor.TestK8sPod;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;

/**
 * Kubernetes jobs submitted from the stand-in to a worker whose fabric8 clients reach the stand-in
 * cluster: scripts, pods, Jobs and CronJobs end by the phase of their pod, with its log.
 */
public class K8sJobTest {
    /**
     * Uses schedulerx.log.dir when that property is set, otherwise ~/logs/schedulerx. awaitLogLine
     * scans this file for task lines.
     */
    private static final File CLIENT_LOG = new File(System.getProperty("schedulerx.log.dir",
        System.getProperty("user.home") + "/logs/schedulerx"), "schedulerx-client.log");
    /**
     * Each of these templates holds one %s, which json() fills with the container's shell command.
     */
    private static final String POD = "{'apiVersion':'v1','kind':'Pod','metadata':{'name':'pod-demo'},'spec':{"
        + "'restartPolicy':'Never','containers':[{'name':'c','image':'busybox','command':['sh','-c','%s']}]}}";
    private static final String JOB = "{'apiVersion':'batch/v1','kind':'Job','metadata':{'name':'job-demo'},"
        + "'spec':{'template':{'spec':{'restartPolicy':'Never','containers':[{'name':'c','image':'busybox',"
        + "'command':['sh','-c','%s']}]}}}}";
    private static final String CRON_JOB = "{'apiVersion':'batch/v1','kind':'CronJob','metadata':{'name':"
        + "'cron-demo'},'spec':{'schedule':'* * * * *','jobTemplate':{'spec':{'template':{'spec':{'restartPolicy':"
        + "'Never','containers':[{'name':'c','image':'busybox','command':['sh','-c','%s']}]}}}}}}";
    /**
     * Holds {JOB_ID} and {NAMESPACE} placeholders and mounts a config-map key named after the job.
     * It has no %s, so json() is given an empty command for it.
     */
    private static final String CUSTOM_POD = "{'apiVersion':'v1','kind':'Pod','metadata':{'name':'custom-{JOB_ID}',"
        + "'namespace':'{NAMESPACE}'},'spec':{'restartPolicy':'Never','containers':[{'name':'c','image':'custom',"
        + "'command':['sh','/custom/schedulerx-shell-{JOB_ID}'],'volumeMounts':[{'name':'s','mountPath':'/custom'}]}],"
        + "'volumes':[{'name':'s','configMap':{'name':'schedulerx-configmap','items':[{'key':'schedulerx-shell-{JOB_ID}',"
        + "'path':'schedulerx-shell-{JOB_ID}'}]}}]}}";
    private static StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        Properties k8s = new Properties();
        k8s.setProperty("k8s.enable", "true");
        k8s.setProperty("k8s.port", "0");
        standIn = new StandIn(k8s);
        // the processors' static clients read these when their classes load, at the first job
        System.setProperty("kubernetes.master", standIn.server.getK8sMasterUrl());
        // With kubeconfig and service-account lookup turned off, the clients cannot take
        // credentials or a cluster from the host machine.
        System.setProperty("kubernetes.auth.tryKubeConfig", "false");
        System.setProperty("kubernetes.auth.tryServiceAccount", "false");
        standIn.newWorker().init();
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void shellJobEndsByItsPodWithItsLogOrItsExitCodeAndLastLine() throws Exception {
        // content is the script run in the pod. Its echoed text is then looked for in the client
        // log under this instance's task key.
        long ok = standIn.submit("type=k8s xattr.resource=shell content='echo hi from k8s'");
        assertEquals("SUCCESS", standIn.awaitEnd(ok, 20000).status);
        assertTrue(awaitLogLine(ok, "hi from k8s"));

        long failed = standIn.submit("type=k8s xattr.resource=shell content='echo oops; exit 3'");
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(failed, 20000);
        assertEquals("FAILED", entry.status);
        // A failed script's result has three lines: the container's exit code, the reason, and the
        // last log line. Here they come from 'echo oops; exit 3'.
        assertEquals("ExitCode: 3\nReason: Error\nLastLog: oops", entry.result);
    }

    @Test
    public void customTemplateOfTheJobRunsInTheNamespaceOfTheJob() throws Exception {
        // The template value sits inside double quotes, which is why json() escapes every double
        // quote in it.
        long id = standIn.submit("type=k8s xattr.resource=shell xattr.templateType=custom namespace=jobs template=\""
            + json(CUSTOM_POD, "") + "\" content='echo from custom pod'");
        assertEquals("SUCCESS", standIn.awaitEnd(id, 20000).status);
        assertTrue(awaitLogLine(id, "from custom pod"));
        KubernetesClient client = new DefaultKubernetesClient();
        try {
            // The pod is looked up in namespace jobs as schedulerx-shell-<instance id>. Its image
            // "custom" shows that the job's own template built it.
            Pod pod = client.pods().inNamespace("jobs").withName("schedulerx-shell-" + id).get();
            assertEquals("custom", pod.getSpec().getContainers().get(0).getImage());
        } finally {
            client.close();
        }
    }

    @Test
    public void podJobJobAndCronJobEndByThePhaseOfTheirPod() throws Exception {
        // The value of params= reaches the container as SCHEDULERX_JOB_PARAMETERS, so the expected
        // log line is params=p1.
        long pod = standIn.submit("type=k8s xattr.resource=pod params=p1 content=\""
            + json(POD, "echo params=$SCHEDULERX_JOB_PARAMETERS") + "\"");
        assertEquals("SUCCESS", standIn.awaitEnd(pod, 20000).status);
        assertTrue(awaitLogLine(pod, "params=p1"));

        long failedJob = standIn.submit("type=k8s xattr.resource=job content=\""
            + json(JOB, "echo job fails; exit 1") + "\"");
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(failedJob, 30000);
        assertEquals("FAILED", entry.status);
        // Only the start of the result is fixed here, set by exit 1; the message goes into the
        // assertion so a failure shows it.
        assertTrue(entry.result, entry.result.startsWith("ExitCode: 1"));
        // the same Job again: the old Job goes with its pod, and the new run follows its own pod
        long again = standIn.submit("type=k8s xattr.resource=job content=\""
            + json(JOB, "echo job again") + "\"");
        assertEquals("SUCCESS", standIn.awaitEnd(again, 30000).status);
        assertTrue(awaitLogLine(again, "job again"));

        // The instance ends by the pod of a run of this CronJob, whose schedule fires every
        // minute.
        long cron = standIn.submit("type=k8s xattr.resource=cronjob content=\""
            + json(CRON_JOB, "echo from cron") + "\"");
        assertEquals("SUCCESS", standIn.awaitEnd(cron, 30000).status);
        assertTrue(awaitLogLine(cron, "from cron"));
    }

    @Test
    public void aKillDeletesTheRunningShardOfAPodOrJob() throws Exception {
        // In sharding mode with the single shard 0=a, the pod and Job get the suffix -0, which the
        // checks below look for.
        long pod = standIn.submit("type=k8s mode=sharding params=0=a xattr.resource=pod content=\""
            + json(POD.replace("pod-demo", "pod-kill"), "sleep 30") + "\"");
        long job = standIn.submit("type=k8s mode=sharding params=0=a xattr.resource=job content=\""
            + json(JOB.replace("job-demo", "job-kill"), "sleep 30") + "\"");
        KubernetesClient client = new DefaultKubernetesClient();
        try {
            // Both kills must hit running shards, so this waits until the Job's shard has exactly
            // one pod-check thread and the pod's shard is Running.
            assertTrue(await(() -> threads("Schedulerx-PodActiveCheck-job-kill-0") == 1
                && "Running".equals(phase(client, "pod-kill-0")), 15000));
            standIn.server.execute("kill " + pod);
            standIn.server.execute("kill " + job);
            // After the kills, the pod must be gone, no pod may still carry the Job's job-name
            // label, and the check thread must have ended.
            assertTrue(await(() -> client.pods().inNamespace("default").withName("pod-kill-0").get() == null
                && client.pods().inNamespace("default").withLabel("job-name", "job-kill-0").list().getItems().isEmpty()
                && threads("Schedulerx-PodActiveCheck-job-kill-0") == 0, 15000));
        } finally {
            client.close();
        }
    }

    @Test
    public void aPodDeletedDuringItsRunOrEndedBeforeItsWatchEndsTheJob() throws Exception {
        long deleted = standIn.submit("type=k8s xattr.resource=pod content=\""
            + json(POD.replace("pod-demo", "pod-deleted"), "sleep 30") + "\"");
        // This pod echoes and ends at once; its instance must still succeed, because the pod may
        // finish before its watch starts.
        long quick = standIn.submit("type=k8s xattr.resource=pod content=\""
            + json(POD.replace("pod-demo", "slow-watch-pod"), "echo quick") + "\"");
        KubernetesClient client = new DefaultKubernetesClient();
        try {
            // The delete waits for the Running phase, so the job loses its pod in the middle of a
            // run rather than before it starts.
            assertTrue(await(() -> "Running".equals(phase(client, "pod-deleted")), 15000));
            client.pods().inNamespace("default").withName("pod-deleted").delete();
        } finally {
            client.close();
        }
        // Deleting a running pod fails its instance.
        assertEquals("FAILED", standIn.awaitEnd(deleted, 15000).status);
        assertEquals("SUCCESS", standIn.awaitEnd(quick, 20000).status);
        assertTrue(awaitLogLine(quick, "quick"));
    }

    @Test
    public void testK8sPodTailsItsPodOnceAndEndsWhenThePodIsDeleted() throws Exception {
        KubernetesClient client = new DefaultKubernetesClient();
        // for the clients of TestK8sPod: a tail waits this long for a followed log, which the stand-in
        // answers when the container ends
        System.setProperty("kubernetes.request.timeout", "2000");
        try {
            client.pods().inNamespace("default").create(new PodBuilder().withNewMetadata().withName("hello").endMetadata()
                .withNewSpec().withRestartPolicy("Never").addNewContainer().withName("hello1").withImage("busybox")
                .withCommand("sh", "-c", "sleep 30").endContainer().addNewContainer().withName("hello2")
                .withImage("busybox").withCommand("sh", "-c", "sleep 30").endContainer().endSpec().build());
            // TestK8sPod.main runs on its own thread so the test can count its threads and end it
            // by deleting the pod. An exception is rethrown unchecked, which ends that thread.
            Thread main = new Thread(() -> {
                try {
                    TestK8sPod.main(new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            main.start();
            // Exactly one log-tailing thread must exist for pod hello before the edits begin.
            assertTrue(await(() -> threads("Schedulerx-watchlog-hello") == 1, 15000));
            // readiness changes of a running pod come as more MODIFIED events while it stays Running
            for (String label : new String[] {"a", "b"}) {
                // Each edit adds one label, giving a further change event for the pod while its
                // phase stays Running.
                client.pods().inNamespace("default").withName("hello")
                    .edit(p -> new PodBuilder(p).editMetadata().addToLabels(label, "1").endMetadata().build());
            }
            Thread.sleep(5000);
            // After 5 s there must still be exactly one tail thread, so the extra events did not
            // start a second tail.
            assertEquals(1, threads("Schedulerx-watchlog-hello"));
            client.pods().inNamespace("default").withName("hello").delete();
            // join has a timeout, so isAlive then tells whether main returned after the pod was
            // deleted.
            main.join(10000);
            assertFalse(main.isAlive());
        } finally {
            // Cleared in finally so the short timeout does not reach later tests.
            System.clearProperty("kubernetes.request.timeout");
            client.close();
        }
    }

    @Test
    public void aContentOrTemplateThatCannotMakeAPodFailsTheJob() throws Exception {
        // The three cases are content that does not parse as a manifest, a custom template type
        // with no template, and an unknown template type. Each must fail its instance, and the
        // last two must name their cause.
        long badPod = standIn.submit("type=k8s xattr.resource=pod content='kind: [pod'");
        long noTemplate = standIn.submit("type=k8s xattr.resource=shell xattr.templateType=custom content='echo x'");
        long badType = standIn.submit("type=k8s xattr.resource=shell xattr.templateType=other content='echo x'");
        assertEquals("FAILED", standIn.awaitEnd(badPod, 20000).status);
        ServerStandIn.InstanceEntry entry = standIn.awaitEnd(noTemplate, 20000);
        assertEquals("FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains("template is null"));
        entry = standIn.awaitEnd(badType, 20000);
        assertEquals("FAILED", entry.status);
        assertTrue(entry.result, entry.result.contains("templateType is not support"));
    }

    private static String json(String template, String command) {
        // After formatting, single quotes become double quotes and each double quote gets a
        // backslash: {'a':'b'} turns into {\"a\":\"b\"}.
        return String.format(template, command).replace('\'', '"').replace("\"", "\\\"");
    }

    /**
     * Checks the condition first, then sleeps 200 ms, until the deadline. Returns false if the
     * condition never held.
     */
    private static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    private static String phase(KubernetesClient client, String podName) {
        Pod pod = client.pods().inNamespace("default").withName(podName).get();
        // Returns null when the pod does not exist, so callers compare with "Running".equals(...)
        // to stay null-safe.
        return pod == null ? null : pod.getStatus().getPhase();
    }

    private static long threads(String namePrefix) {
        // Counts live JVM threads whose names start with the prefix, to see watcher and log
        // threads appear and end.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith(namePrefix)).count();
    }

    /**
     * Waits until the client log holds the line of the instance's task.
     */
    private static boolean awaitLogLine(long instanceId, String line) throws Exception {
        // The key is the instance id twice, task 0, then the line between '||' and '|', for
        // example 5_5_0||hi from k8s|. The whole file is reread every 200 ms for up to 10 s.
        String key = instanceId + "_" + instanceId + "_0||" + line + "|";
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (CLIENT_LOG.exists() && new String(Files.readAllBytes(CLIENT_LOG.toPath()), StandardCharsets.UTF_8)
                .contains(key)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
