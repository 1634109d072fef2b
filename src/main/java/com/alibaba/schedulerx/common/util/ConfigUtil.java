package com.alibaba.schedulerx.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.PropertiesConfiguration;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The worker's settings: one configuration shared by the whole worker, seeded from the resource
 * schedulerx-worker.properties and changed by the worker's setters.
 */
public class ConfigUtil {
    static final String WORKER_CONFIG_RESOURCE = "schedulerx-worker.properties";

    private static volatile Configuration workerConfig;

    public static Configuration getWorkerConfig() {
        if (workerConfig == null) {
            synchronized (ConfigUtil.class) {
                if (workerConfig == null) {
                    PropertiesConfiguration conf = new PropertiesConfiguration();
                    try {
                        conf.load(ConfigUtil.class.getClassLoader().getResource(WORKER_CONFIG_RESOURCE));
                    } catch (Exception e) {
                        throw new IllegalStateException("can not load " + WORKER_CONFIG_RESOURCE, e);
                    }
                    workerConfig = conf;
                }
            }
        }
        return workerConfig;
    }

    /**
     * The properties file at path, or null when it can not be read.
     */
    public static Configuration newConfig(String path) {
        try {
            return new PropertiesConfiguration(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Akka settings of the resource with the host and port of this worker put in.
     */
    public static Config getAkkaConfig(String resource, String host, int port) {
        Map<String, Object> address = new HashMap<String, Object>();
        address.put("akka.remote.netty.tcp.hostname", host);
        address.put("akka.remote.netty.tcp.port", port);
        return ConfigFactory.load(ConfigFactory.parseMap(address).withFallback(ConfigFactory.parseResources(resource)));
    }

    public static String toString(Configuration conf) {
        return ConfigurationUtils.toString(conf);
    }
}
