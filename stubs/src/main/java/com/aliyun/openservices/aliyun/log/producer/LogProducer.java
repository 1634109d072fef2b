/*
 * Stand-in for the log service producer. Instead of a remote log service it writes to a local
 * directory, the endpoint of the project (ProjectConfig; a path or a file: URI, e.g. the worker
 * setting sls.endpoint):
 *   <endpoint>/projects.properties  the projects the "service" knows, one line each:
 *                                   <project>=<accessKeyId>:<accessKeySecret>
 *   <endpoint>/<project>/<logStore>.log  one JSON line per record written:
 *                                   {"time":..,"topic":..,"source":..,"contents":{key:value,..}}
 * A project missing from projects.properties or a wrong key pair fails the record (Result not
 * successful), as the service would refuse it. send returns at once; one background thread writes
 * the records in order and calls the callbacks. Records not yet written hold producer memory
 * (ProducerConfig.totalSizeInBytes); send waits up to maxBlockMs for room, then throws
 * TimeoutException.
 */
package com.aliyun.openservices.aliyun.log.producer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.aliyun.openservices.aliyun.log.producer.errors.LogSizeTooLargeException;
import com.aliyun.openservices.aliyun.log.producer.errors.ProducerException;
import com.aliyun.openservices.aliyun.log.producer.errors.TimeoutException;
import com.aliyun.openservices.log.common.LogItem;
import com.google.gson.Gson;

/**
 * Unlike the real producer, which batches records and sends them over the network to the log
 * service from several IO threads with retries, this stub writes each record on its own to a local
 * file on one thread and never retries.
 */
public class LogProducer implements Producer {

    public static final String PROJECTS_FILE = "projects.properties";

    private static final Gson GSON = new Gson();

    private final ProducerConfig producerConfig;
    private final Map<String, ProjectConfig> projectConfigs = new ConcurrentHashMap<String, ProjectConfig>();
    private final Semaphore memory;
    private final ExecutorService ioThread;

    public LogProducer(ProducerConfig producerConfig) {
        this.producerConfig = producerConfig;
        this.memory = new Semaphore(producerConfig.getTotalSizeInBytes());
        this.ioThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "log-producer-io");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void putProjectConfig(ProjectConfig projectConfig) {
        projectConfigs.put(projectConfig.getProject(), projectConfig);
    }

    @Override
    public void send(final String project, final String logStore, String topic, String source, LogItem logItem,
        final Callback callback) throws InterruptedException, ProducerException {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("time", logItem.getLogTime());
        record.put("topic", topic);
        record.put("source", source);
        Map<String, String> contents = new LinkedHashMap<String, String>();
        for (String[] content : logItem.getContents()) {
            contents.put(content[0], content[1]);
        }
        record.put("contents", contents);
        final byte[] line = (GSON.toJson(record) + "\n").getBytes(StandardCharsets.UTF_8);
        if (line.length > producerConfig.getTotalSizeInBytes()) {
            throw new LogSizeTooLargeException("the log is " + line.length
                + " bytes, larger than totalSizeInBytes " + producerConfig.getTotalSizeInBytes());
        }
        if (!memory.tryAcquire(line.length, producerConfig.getMaxBlockMs(), TimeUnit.MILLISECONDS)) {
            throw new TimeoutException("no room for the log within " + producerConfig.getMaxBlockMs() + " ms");
        }
        ioThread.execute(new Runnable() {
            @Override
            public void run() {
                Result result;
                try {
                    result = write(project, logStore, line);
                } catch (Exception e) {
                    result = new Result(false, "WriteFailed", e.toString());
                } finally {
                    memory.release(line.length);
                }
                if (callback != null) {
                    callback.onCompletion(result);
                }
            }
        });
    }

    private Result write(String project, String logStore, byte[] line) throws Exception {
        ProjectConfig projectConfig = project == null ? null : projectConfigs.get(project);
        if (projectConfig == null) {
            return new Result(false, "ProjectConfigNotExist", "no project config for " + project);
        }
        String endpoint = projectConfig.getEndpoint();
        if (endpoint == null) {
            return new Result(false, "EndpointNotSet", "no endpoint for project " + project);
        }
        // The endpoint is taken as a local path or file: URI, not as a service address as in the
        // real producer.
        File root = endpoint.startsWith("file:") ? new File(new URI(endpoint)) : new File(endpoint);
        // projects.properties is read again for every record, so a change to it applies from the
        // next record written.
        Properties projects = new Properties();
        File projectsFile = new File(root, PROJECTS_FILE);
        if (projectsFile.isFile()) {
            InputStream in = new FileInputStream(projectsFile);
            try {
                projects.load(in);
            } finally {
                in.close();
            }
        }
        String keyPair = projects.getProperty(project);
        if (keyPair == null) {
            return new Result(false, "ProjectNotExist", "project " + project + " does not exist at " + root);
        }
        if (!keyPair.equals(projectConfig.getAccessKeyId() + ":" + projectConfig.getAccessKeySecret())) {
            return new Result(false, "Unauthorized", "wrong access key for project " + project);
        }
        if (logStore == null || logStore.isEmpty()) {
            return new Result(false, "LogStoreNotExist", "no log store given");
        }
        File dir = new File(root, project);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return new Result(false, "WriteFailed", "can not create " + dir);
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, logStore + ".log"), true),
            StandardCharsets.UTF_8);
        try {
            writer.write(new String(line, StandardCharsets.UTF_8));
        } finally {
            writer.close();
        }
        return new Result(true, null, null);
    }
}
