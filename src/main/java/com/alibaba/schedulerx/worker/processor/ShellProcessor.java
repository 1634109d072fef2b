/*
 * Runs a job's script text through /bin/sh -c as a child process, passing sharding, instance or
 * job parameters as extra arguments, and reports success only when the exit code is zero.
 * preProcess must run first because it sets the unique id that tags every collected log line.
 * process starts the child, hands its output to ShellStreamProcessor threads that share a latch,
 * waits on that latch and then on the exit code, and on failure uses the last output line as the
 * message. The process handle and the last line are instance state shared by process, the stream
 * readers and kill.
 */
package com.alibaba.schedulerx.worker.processor;

import com.alibaba.schedulerx.common.domain.StreamType;
import com.alibaba.schedulerx.common.util.ExceptionUtil;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.logcollector.LogCollector;
import com.alibaba.schedulerx.worker.logcollector.LogCollectorFactory;
import com.alibaba.schedulerx.worker.util.ShellUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.springframework.util.PropertyPlaceholderHelper;

public class ShellProcessor implements JobProcessorEx{

    private Process shellProcess = null;
    private LogCollector logCollector = LogCollectorFactory.get();
    protected static final Logger LOGGER = LogFactory.getLogger(ShellProcessor.class);

    private String uniqueId = null;
    private String lastLine = null;

    @Override
    public ProcessResult process(JobContext context) {
        // Starts as failed; only a zero exit code sets the status to true.
        ProcessResult result = new ProcessResult(false);
        try {
            try {
                ProcessBuilder processBuilder = ShellUtil.createProcessBuilder(getContent(context));
                // With redirection, which is the default, stderr is merged into stdout, so a
                // single stream carries all output.
                if (redirectStream()) {
                    processBuilder.redirectErrorStream(true);
                }
                shellProcess = processBuilder.start();

                CountDownLatch countDownLatch = null;
                if (redirectStream()) {
                    // The latch count equals the number of reader threads started in this branch,
                    // so the await below waits for one count per thread.
                    countDownLatch = new CountDownLatch(1);
                    // In the merged case the combined stream comes from getInputStream but is
                    // labelled STD_ERR.
                    Thread stderrStreamProcessor = new ShellStreamProcessor(this,
                            shellProcess.getInputStream(), StreamType.STD_ERR, countDownLatch);
                    stderrStreamProcessor.start();
                } else {
                    countDownLatch = new CountDownLatch(2);
                    Thread stdoutStreamProcessor = new ShellStreamProcessor(this,
                            shellProcess.getInputStream(), StreamType.STD_OUT, countDownLatch);
                    stdoutStreamProcessor.start();

                    Thread stderrStreamProcessor = new ShellStreamProcessor(this,
                            shellProcess.getErrorStream(), StreamType.STD_ERR, countDownLatch);
                    stderrStreamProcessor.start();
                }

                // Waiting here before waitFor keeps lastLine from being read while readers may
                // still be writing it.
                countDownLatch.await();

                if (shellProcess.waitFor() == 0) {
                    result.setStatus(true);
                } else {
                    // lastLine stays null when the script printed nothing, and the failure result
                    // then carries no message.
                    if (lastLine != null) {
                        // Keeps at most the first 1000 bytes of the line in the platform default
                        // encoding; a 1500-byte line becomes its first 1000 bytes.
                        if (lastLine.getBytes().length > 1000) {
                            byte[] tmp = new byte[1000];
                            System.arraycopy(lastLine.getBytes(), 0, tmp, 0, 1000);
                            result.setResult(new String(tmp));
                        } else {
                            result.setResult(lastLine);
                        }
                    }
                }
            } catch (Throwable e){
                // Failures to start or wait are logged locally and sent to the collector, and
                // their message becomes the result while the status stays false.
                LOGGER.error("", e);
                logCollector.collect(uniqueId, "script process errors", e);
                result.setResult(ExceptionUtil.getMessage(e));
            }
        } catch (Throwable th) {
            // 错误上报失败时仍返回当前结果
        }
        return result;
    }

    /**
     * Sharding parameters take precedence, then instance parameters, then job parameters; for
     * instance parameters " a b " the command is /bin/sh -c script a b, and under sh -c the first
     * extra argument becomes $0 and the rest $1 onward.
     */
    protected String[] getContent(JobContext context) {
        String[] parameters;
        if (StringUtils.isNotEmpty(context.getShardingParameter())) {
            parameters = new String[2];
            parameters[0] = String.valueOf(context.getShardingId());
            parameters[1] = context.getShardingParameter();
        } else if (StringUtils.isNotEmpty(context.getInstanceParameters())){
            // Splitting on a single space keeps empty elements, so "a  b" yields three arguments
            // with an empty one in the middle.
            parameters = context.getInstanceParameters().trim().split(" ");
        } else if (StringUtils.isNotEmpty(context.getJobParameters())) {
            parameters = context.getJobParameters().trim().split(" ");
        } else {
            parameters = new String[0];
        }

        String[] contents = new String[3 + parameters.length];
        contents[0] = "/bin/sh";
        contents[1] = "-c";
        contents[2] = parseContent(context);
        //把params加上去
        for (int i = 0; i < parameters.length; i++) {
            contents[3 + i] = parameters[i];
        }
        return contents;
    }

    /**
     * Replaces #{schedule.timestamp} and #{data.timestamp} with epoch milliseconds; unknown
     * placeholders stay as written, and if any step throws, the unreplaced content is returned.
     */
    protected String parseContent(JobContext context) {
        String content = context.getContent();

        try {
            if (content != null) {
                PropertyPlaceholderHelper helper= new PropertyPlaceholderHelper("#{", "}",
                        null, true);
                Properties properties = new Properties();
                properties.setProperty("schedule.timestamp", Long.toString(context.getScheduleTime().getMillis()));
                properties.setProperty("data.timestamp", Long.toString(context.getDataTime().getMillis()));

                content = helper.replacePlaceholders(content, properties);
            }
        } catch (Exception e) {
            LOGGER.warn("ParseContent failed.", e);
        }

        return content;
    }

    /**
     * Forwards each line to the collector and records it as lastLine until end of stream; the
     * finally block then sends one closing collect call, carrying the final value of line (null
     * after a normal end), with the flag set to true.
     */
    protected void processStdOutputStream(InputStream inputStream) {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            while (( line = br.readLine()) != null) {
                logCollector.collect(uniqueId, line);
                lastLine = line;
            }
        } catch (Throwable e) {
            LOGGER.error("error ShellJobProcessor stdout stream", e);
            logCollector.collect(uniqueId, "error process stdout stream", e);
        } finally {
            logCollector.collect(uniqueId, line, StreamType.STD_OUT, true);
        }
    }

    /**
     * Same reading loop for stderr; the closing call is still tagged STD_OUT.
     */
    protected void processStdErrorStream(InputStream inputStream) {
        String line = null;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            while (( line = br.readLine()) != null) {
                logCollector.collect(uniqueId, line);
                lastLine = line;
            }
        } catch (Throwable e) {
            LOGGER.error("error ShellJobProcessor stderr stream", e);
            logCollector.collect(uniqueId, "error process stderr stream", e);
        } finally {
            logCollector.collect(uniqueId, line, StreamType.STD_OUT, true);
        }
    }

    /**
     * Subclasses may return false to get separate stdout and stderr readers and a latch of two.
     */
    protected boolean redirectStream() {
        return true;
    }

    @Override
    public ProcessResult postProcess(JobContext context) {
        // No post-processing is done, so this always returns null.
        return null;
    }

    /**
     * Kills by pid first, skipping non-positive pids; the destroy step runs even if the pid step
     * throws, and it is skipped while no process has been started.
     */
    @Override
    public void kill(JobContext context) {
        try {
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
        } catch (Throwable th) {
            LOGGER.error("kill shell job jobInstanceId={} failed, {}", context.getJobInstanceId(), th);
        }
    }

    @Override
    public void preProcess(JobContext context) throws Exception {
        // Without this call, collected lines carry a null id.
        uniqueId = context.getUniqueId();
    }
}
