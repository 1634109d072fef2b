/*
 * Runs the job's content as a child process and feeds its output, line by line, into the log
 * collector under the job's unique id, reporting success only on exit code 0. preProcess stores
 * the unique id that process and the stream readers log under, and process stores the process
 * handle that kill later uses to stop the child. Subclasses change the command through getContent
 * and choose merged or separate output streams through redirectStream.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.StreamType;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.util.ShellUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.Logger;

/**
 * Implement the basic functions for shell task.
 */
public class ShellProcessor implements JobProcessor {

    /**
     * Written by process and read by kill to stop the child.
     */
    private Process shellProcess = null;

    private LogCollector logCollector = LogCollectorFactory.get();

    protected static final Logger LOGGER = LogFactory.getLogger(ShellProcessor.class);

    /**
     * Set in preProcess; process and the stream readers log under it, so preProcess has to run
     * first.
     */
    private String uniqueId = null;

    @Override
    public ProcessResult process(JobContext context) {

        ProcessResult result = new ProcessResult(false);
        logCollector.collect(uniqueId, "Script process start to run, taskName=" + context.getTaskName());
        try {
            ProcessBuilder processBuilder = ShellUtil.createProcessBuilder(getContent(context));
            // With the default redirectStream, stderr is merged into stdout, so the child exposes
            // a single stream to read.
            if (redirectStream()) {
                processBuilder.redirectErrorStream(true);
            }
            this.shellProcess = processBuilder.start();

            CountDownLatch countDownLatch = null;

            // The latch count equals the number of reader threads started, and await returns only
            // after that many count-downs; in merged mode the one reader takes getInputStream but
            // tags it STD_ERR.
            if (redirectStream()) {
                countDownLatch = new CountDownLatch(1);
                Thread stderrStreamProcessor =
                        new ShellStreamProcessor(this, shellProcess.getInputStream(), StreamType.STD_ERR,
                                countDownLatch);
                stderrStreamProcessor.start();
            } else {
                countDownLatch = new CountDownLatch(2);
                Thread stdoutStreamProcessor =
                        new ShellStreamProcessor(this, shellProcess.getInputStream(), StreamType.STD_OUT,
                                countDownLatch);
                stdoutStreamProcessor.start();

                Thread stderrStreamProcessor =
                        new ShellStreamProcessor(this, shellProcess.getErrorStream(), StreamType.STD_ERR,
                                countDownLatch);
                stderrStreamProcessor.start();
            }
            countDownLatch.await();

            // Only exit code 0 marks success; a non-zero code leaves the result failed with no
            // message.
            int exitValue = shellProcess.waitFor();
            if (exitValue == 0) {
                result.setStatus(true);
            }
        } catch (Throwable t) {
            LOGGER.error("", t);
            logCollector.collect(this.uniqueId, "script process errors", t);
            result.setResult(ExceptionUtil.getMessage(t));
        } finally {
            logCollector.collect(uniqueId, "Script process end, run status=" + result.getStatus().getEnDesc());
            return result;
        }
    }

    protected String[] getContent(JobContext context) {
        // Runs the content as one script through /bin/sh -c; subclasses override this to launch a
        // different command.
        return new String[] {"/bin/sh", "-c", context.getContent()};
    }

    protected void processStdOutputStream(InputStream inputStream) {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // Each line is decoded as UTF-8 and logged as it arrives.
            while ((line = br.readLine()) != null) {
                logCollector.collect(uniqueId, line);
            }
        } catch (Throwable t) {
            LOGGER.error("error ShellJobProcessor stdout stream", t);
            logCollector.collect(uniqueId, "error process stdout stream", t);
        } finally {
            // After a normal end of stream, line is null here; this final call passes the stream
            // type and true to the collector.
            logCollector.collect(uniqueId, line, StreamType.STD_OUT, true);
        }
    }

    protected void processStdErrorStream(InputStream inputStream) {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            while ((line = br.readLine()) != null) {
                logCollector.collect(uniqueId, line);
            }
        } catch (Throwable t) {
            LOGGER.error("error ShellJobProcessor stderr stream", t);
            logCollector.collect(uniqueId, "error process stderr stream", t);
        } finally {
            logCollector.collect(uniqueId, line, StreamType.STD_ERR, true);
        }
    }

    /**
     * Returning false makes process read stdout and stderr on two separate threads.
     */
    protected boolean redirectStream() {
        return true;
    }

    @Override
    public void postProcess(JobContext context) {
    }

    @Override
    public void kill(JobContext context) {
        // 通过pid杀掉子进程
        try {
            // The pid-based kill and destroy sit in separate try blocks, so a failure in the first
            // still lets destroy run.
            long pid = ShellUtil.getPidOfProcess(shellProcess);
            if (pid > 0) {
                ShellUtil.killProcess(pid);
            }
        } catch (Throwable e) {
            LOGGER.error("kill shell job jobInstanceId={} failed, {}", context.getJobInstanceId(), e);
        }

        try {
            if (shellProcess != null) {
                shellProcess.destroy();
            }
        } catch (Throwable e) {
            LOGGER.error("kill shell job jobInstanceId={} failed, {}", context.getJobInstanceId(), e);
        }
    }

    @Override
    public void preProcess(JobContext context) throws Exception {
        this.uniqueId = context.getUniqueId();
    }
}
