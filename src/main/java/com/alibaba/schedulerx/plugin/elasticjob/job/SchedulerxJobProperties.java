/*
 * Holds the job map bound under the schedulerx prefix in a static field, so code outside Spring
 * injection can read it.
 */
package com.alibaba.schedulerx.plugin.elasticjob.job;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "schedulerx")
public class SchedulerxJobProperties {

    public static Map<String, ElasticJobConfigurationProperties> jobs = new LinkedHashMap<String, ElasticJobConfigurationProperties>();

    public static Map<String, ElasticJobConfigurationProperties> getJobs() {
        return jobs;
    }

    /**
     * An instance setter writing a static field, so binding replaces the map seen by every reader.
     */
    public void setJobs(Map<String, ElasticJobConfigurationProperties> jobs) {
        SchedulerxJobProperties.jobs = jobs;
    }

}
