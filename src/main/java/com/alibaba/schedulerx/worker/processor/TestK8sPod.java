/*
 * Watches one pod until it reaches Succeeded or Failed, is deleted or the watch closes, then
 * prints failure details and another container's log. main calls watchPodAction, which registers a
 * watcher on the shared static client and counts down a latch that main blocks on. While the pod
 * is Running, the watcher calls watchLog, which tails container "hello1" on a background thread
 * through the shared logWatch field. main reads the final state and log with its own local client,
 * and closes both clients at the end.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.util.StringUtils;

import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;
import io.fabric8.kubernetes.client.dsl.LogWatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.concurrent.CountDownLatch;

/**
 * watch pod action
 */
public class TestK8sPod {

    static String namespace = "default";
    static String podName = "hello";
    /**
     * Shared by the watcher callbacks and watchLog, so it must stay open while either runs; main
     * closes it last.
     */
    static KubernetesClient client = new DefaultKubernetesClient(Config.autoConfigure(null));
    /**
     * Set by watchPodAction and closed by main once the latch is released, which stops further
     * events.
     */
    static Watch actionWatch;
    /**
     * The tail of container "hello1", started once.
     */
    static LogWatch logWatch;

    public static void main(String[] args) throws Exception {
        Config config = Config.autoConfigure(null);

        // Local client that hides the static field inside main; it serves only the final reads
        // below.
        KubernetesClient client = new DefaultKubernetesClient(config);

        // Counted down on Succeeded, Failed, deletion or watch close, so main waits until the pod
        // finishes, is deleted or the watch ends.
        CountDownLatch latch = new CountDownLatch(1);
        watchPodAction(podName, latch);
        latch.await();
        actionWatch.close();

        // Fetches the pod again after the wait; null means it no longer exists, which is how
        // deletion is told apart from a finished phase, since every way out of the wait releases
        // the same latch.
        Pod pod = client.pods().inNamespace(namespace).withName(podName).get();
        if (pod == null) {
            System.out.println("pod " + podName + " is deleted");
            client.close();
            TestK8sPod.client.close();
            return;
        }
        // Pod-level reason and message come first, e.g. "Reason: X\nMessage: Y"; either part is
        // skipped when empty.
        String errMsg = "";
        if (StringUtils.isNotEmpty(pod.getStatus().getReason())) {
            errMsg = "Reason: " + pod.getStatus().getReason();
        }

        if (StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
            errMsg += "\nMessage: " + pod.getStatus().getMessage();
        }

        // Only the first container is inspected, and only its terminated state.
        if (pod.getStatus().getContainerStatuses().size() > 0) {
            ContainerStateTerminated containerState = pod.getStatus().getContainerStatuses().get(0).getState().getTerminated();
            if (containerState != null && containerState.getExitCode() > 0) {
                // A positive exit code replaces the pod-level text instead of appending, so exit
                // code 1 with reason Error gives "ExitCode: 1\nReason: Error"; exit code 0 keeps
                // the pod-level text.
                errMsg = "ExitCode: " + containerState.getExitCode();

                if (StringUtils.isNotEmpty(containerState.getReason())) {
                    errMsg += "\nReason: " + containerState.getReason();
                }

                if (StringUtils.isNotEmpty(containerState.getMessage())) {
                    errMsg += "\nMessage: " + containerState.getMessage();
                }
            }
        }

        System.out.println("errMsg:" + errMsg);

        // Reads the whole log of container "hello2" once the pod has stopped; try-with-resources
        // closes the reader when the stream ends.
        Reader reader = client.pods().inNamespace(namespace).withName(podName).inContainer("hello2").getLogReader();
        try (BufferedReader br = new BufferedReader(reader)) {
            String line = null;
            while ((line = br.readLine()) != null) {
                System.out.println(line);
            }
        }
        client.close();
        // The static client is closed too, since the watch and the log tail were opened on it.
        TestK8sPod.client.close();
    }


    protected static void watchPodAction(String podName, CountDownLatch latch) {
        // Watches a single pod by name; events arrive on the client's own threads, not on main's.
        actionWatch = client.pods().inNamespace(namespace).withName(podName).watch(new Watcher<Pod>() {
            @Override
            public void eventReceived(Action action, Pod resource) {
                System.out.println("podName=" + podName + ", action=" + action + ", status=" + resource.getStatus().getPhase());
                switch (action) {
                    case MODIFIED:
                    // ADDED and MODIFIED are handled alike; DELETED releases main, ERROR falls
                    // through to default and does nothing.
                    case ADDED: {
                        // Succeeded and Failed both count down the same latch, so main re-reads
                        // the status to learn the outcome.
                        if (resource.getStatus().getPhase().equals("Succeeded")) {
                            latch.countDown();
                            System.out.println("pod status change to Succeeded, latch countdown");
                        } else if (resource.getStatus().getPhase().equals("Failed")) {
                            latch.countDown();
                            System.out.println("pod status change to Failed, latch countdown");
                        } else if (resource.getStatus().getPhase().equals("Running")) {
                            // Runs on every ADDED or MODIFIED event whose phase is Running; only
                            // the first call starts a tail thread.
                            watchLog(podName);
                        } else if (resource.getStatus().getPhase().equals("Pending")) {
                            // Fetches the pod again and collects the pod-level reason and message,
                            // then the first container's waiting reason and message, e.g. "Status:
                            // Pending\nReason: ContainerCreating"; the text stays local to this
                            // branch.
                            String errMsg = "Status: Pending";
                            Pod pod = client.pods().inNamespace(namespace).withName(podName).get();
                            if (pod.getStatus() != null) {
                                if (StringUtils.isNotEmpty(pod.getStatus().getReason())) {
                                    errMsg += "\nReason: " + pod.getStatus().getReason();
                                }

                                if (StringUtils.isNotEmpty(pod.getStatus().getMessage())) {
                                    errMsg += "\nMessage: " + pod.getStatus().getMessage();
                                }

                                if (pod.getStatus().getContainerStatuses().size() > 0) {
                                    ContainerStateWaiting containerState = pod.getStatus().getContainerStatuses().get(0).getState().getWaiting();
                                    if (containerState != null) {
                                        if (StringUtils.isNotEmpty(containerState.getReason())) {
                                            errMsg += "\nReason: " + containerState.getReason();
                                        }

                                        if (StringUtils.isNotEmpty(containerState.getMessage())) {
                                            errMsg += "\nMessage: " + containerState.getMessage();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case DELETED:
                        latch.countDown();
                        System.out.println("pod deleted, latch countdown");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onClose(WatcherException e) {
                // Counting down on close keeps main from waiting forever if the watch ends with an
                // error; a count down on a latch already at zero has no effect.
                latch.countDown();
            }
        });
    }

    /**
     * Class-level lock, so only one call opens a log watch and starts its thread; later calls
     * return.
     */
    synchronized static void watchLog(String podName) {
        if (logWatch != null) {
            return;
        }
        // Starts from the last ten lines of "hello1" and then follows new output.
        logWatch = client.pods().inNamespace(namespace).withName(podName).inContainer("hello1").tailingLines(10).watchLog();
        Thread thread = new Thread("Schedulerx-watchlog-" + podName) {
            @Override
            public void run() {
                BufferedReader br = null;
                InputStream in = logWatch.getOutput();
                try {
                    br = new BufferedReader(new InputStreamReader(in));
                    String line = null;
                    // readLine returns null once the log stream ends, for example when the
                    // container exits or the watch is closed.
                    while ((line = br.readLine()) != null) {
                        System.out.println(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    // logWatch is closed but keeps its reference, so a later Running event still
                    // finds it non-null and does not start a second tail.
                    logWatch.close();
                }
            }
        };

        thread.start();
    }
}
