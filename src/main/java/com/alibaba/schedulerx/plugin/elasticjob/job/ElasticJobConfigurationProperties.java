package com.alibaba.schedulerx.plugin.elasticjob.job;

import java.util.Properties;

/**
 * One ElasticJob job under schedulerx.jobs.&lt;jobName&gt;: the class (or type) of the job, its
 * sharding, parameters and cron, and whether a job already on the console is overwritten.
 */
public class ElasticJobConfigurationProperties {

    private String elasticJobClass;

    /**
     * A job without a class, e.g. SCRIPT: its script is the props entry script.command.line.
     */
    private String elasticJobType;

    private String jobParameter;

    private int shardingTotalCount;

    /**
     * "item=parameter" pairs separated by commas, e.g. "0=a,1=b,2=c".
     */
    private String shardingItemParameters;

    private String description;

    private String cron;

    private Properties props = new Properties();

    private boolean overwrite;

    public String getElasticJobClass() {
        return elasticJobClass;
    }

    public void setElasticJobClass(String elasticJobClass) {
        this.elasticJobClass = elasticJobClass;
    }

    public String getElasticJobType() {
        return elasticJobType;
    }

    public void setElasticJobType(String elasticJobType) {
        this.elasticJobType = elasticJobType;
    }

    public String getJobParameter() {
        return jobParameter;
    }

    public void setJobParameter(String jobParameter) {
        this.jobParameter = jobParameter;
    }

    public int getShardingTotalCount() {
        return shardingTotalCount;
    }

    public void setShardingTotalCount(int shardingTotalCount) {
        this.shardingTotalCount = shardingTotalCount;
    }

    public String getShardingItemParameters() {
        return shardingItemParameters;
    }

    public void setShardingItemParameters(String shardingItemParameters) {
        this.shardingItemParameters = shardingItemParameters;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public Properties getProps() {
        return props;
    }

    public void setProps(Properties props) {
        this.props = props;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }
}
