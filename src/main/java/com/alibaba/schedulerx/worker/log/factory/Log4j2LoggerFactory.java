package com.alibaba.schedulerx.worker.log.factory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;

import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.log.logger.Log4j2Logger;

/**
 * Gives loggers of a log4j 2 context of the worker's own, configured from the resource
 * {@link #CONFIG_RESOURCE}, so the worker's log files stay apart from the application's logging
 * set-up.
 */
public class Log4j2LoggerFactory implements SchedulerxLoggerFactory {

    public static final String CONFIG_RESOURCE = "schedulerx-worker-log4j2.xml";

    private final LoggerContext context;

    public Log4j2LoggerFactory() throws IOException {
        URL url = Log4j2LoggerFactory.class.getClassLoader().getResource(CONFIG_RESOURCE);
        if (url == null) {
            throw new IOException(CONFIG_RESOURCE + " not found on the classpath");
        }
        context = new LoggerContext("schedulerx-worker");
        XmlConfiguration configuration;
        try (InputStream in = url.openStream()) {
            configuration = new XmlConfiguration(context, new ConfigurationSource(in, url));
        }
        context.start(configuration);
    }

    @Override
    public Logger getLogger(String name) {
        return new Log4j2Logger(context.getLogger(name));
    }
}
