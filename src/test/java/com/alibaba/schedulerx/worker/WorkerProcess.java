package com.alibaba.schedulerx.worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.schedulerx.stub.server.ServerStandIn;

/**
 * Another worker of StandIn.GROUP in its own JVM, started as a user starts one: SchedulerxWorker
 * main with an agent conf file. Its output goes to a file in the build's logs folder.
 */
final class WorkerProcess {
    private WorkerProcess() {
    }

    /**
     * Starts the worker; jvmArgs (e.g. -Dname=value) go before the main class.
     */
    static Process start(StandIn standIn, String... jvmArgs) throws Exception {
        File conf = File.createTempFile("agent", ".conf");
        conf.deleteOnExit();
        Writer writer = new OutputStreamWriter(new FileOutputStream(conf), StandardCharsets.UTF_8);
        try {
            writer.write("domainName=" + standIn.domain() + "\ngroupId=" + StandIn.GROUP + "\nappKey=" + StandIn.APP_KEY + "\n");
        } finally {
            writer.close();
        }
        String logDir = System.getProperty("schedulerx.log.dir", System.getProperty("java.io.tmpdir")) + "/worker-process";
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Dhsf.server.ip=127.0.0.1");
        command.add("-Dschedulerx.log.dir=" + logDir);
        command.addAll(Arrays.asList(jvmArgs));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(SchedulerxWorker.class.getName());
        command.add(conf.getPath());
        new File(logDir).mkdirs();
        return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logDir, "out.log"))).start();
    }

    /**
     * Waits until the stand-in has heartbeats of count workers of StandIn.GROUP.
     */
    static boolean awaitWorkers(StandIn standIn, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            int seen = 0;
            for (ServerStandIn.WorkerEntry entry : standIn.server.getWorkers()) {
                seen += entry.group.equals(StandIn.GROUP) ? 1 : 0;
            }
            if (seen >= count) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
