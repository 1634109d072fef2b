/*
 * Registers configured ElasticJob-style jobs with the SchedulerX service when the Spring context
 * starts. init builds an Alibaba Cloud client from the region and keys in SchedulerxProperties,
 * then walks the job map held statically by SchedulerxJobProperties. Each name is looked up in the
 * configured namespace and group. A missing job is created, and an existing one is updated only
 * when its overwrite flag is set. createJob and updateJob map the same settings to job type,
 * execute mode, schedule, and fixed timeout and retry options.
 */
package com.alibaba.schedulerx.plugin.elasticjob.job;

import com.alibaba.schedulerx.SchedulerxProperties;
import com.alibaba.schedulerx.common.domain.TimeType;
import com.alibaba.schedulerx.common.util.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.schedulerx2.model.v20190430.CreateJobRequest;
import com.aliyuncs.schedulerx2.model.v20190430.CreateJobResponse;
import com.aliyuncs.schedulerx2.model.v20190430.GetJobInfoRequest;
import com.aliyuncs.schedulerx2.model.v20190430.GetJobInfoResponse;
import com.aliyuncs.schedulerx2.model.v20190430.UpdateJobRequest;
import com.aliyuncs.schedulerx2.model.v20190430.UpdateJobResponse;

import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.core.util.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when the SchedulerxWorker class is on the classpath and spring.schedulerx2.enabled
 * is true or absent. It also enables binding of both properties classes so they can be injected
 * below.
 */
@Configuration
@ConditionalOnClass(SchedulerxWorker.class)
@ConditionalOnProperty(prefix = "spring.schedulerx2", name = "enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties({SchedulerxJobProperties.class, SchedulerxProperties.class})
public class SchedulerxJobAutoConfiguration {

    // This field is injected even though init reads jobs through the static getter. The injection
    // makes Spring create and bind this bean, which fills the static map, before init runs.
    @Autowired
    private SchedulerxJobProperties schedulerxJobProperties;
    @Autowired
    private SchedulerxProperties schedulerxProperties;
    String productName = "schedulerx2";
    String domain = "schedulerx.aliyuncs.com";

    // Props key whose value becomes the shell content of a script job.
    public static final String SCRIPT_KEY = "script.command.line";
    private DefaultAcsClient client;

    private static final Logger LOGGER = LogFactory.getLogger(SchedulerxJobAutoConfiguration.class);

    // Runs after injection. Any exception from the client or from parsing a cron propagates out of
    // this method and so fails creation of this configuration bean.
    @PostConstruct
    public void init() throws Exception {
        DefaultProfile.addEndpoint(schedulerxProperties.getRegionId(), productName, domain);
        DefaultProfile profile = DefaultProfile
                .getProfile(schedulerxProperties.getRegionId(), schedulerxProperties.getAliyunAccessKey(), schedulerxProperties.getAliyunSecretKey());
        client = new DefaultAcsClient(profile);
        final Map<String, ElasticJobConfigurationProperties> JobMap = SchedulerxJobProperties.getJobs();
        // Jobs are handled one at a time in map order. A failed create or update is only logged,
        // so later jobs still run, but an exception stops the loop.
        for (Map.Entry<String, ElasticJobConfigurationProperties> entry : JobMap.entrySet()) {
            final String jobName = entry.getKey();
            final GetJobInfoResponse.Data.JobConfigInfo jobConfigInfo = this.getJob(jobName);
            if (jobConfigInfo == null) {
                this.createJob(jobName, entry.getValue());
            } else {
                // Without overwrite, an existing job is left exactly as the service holds it, even
                // when local settings differ.
                if (entry.getValue().isOverwrite()) {
                    this.updateJob(jobConfigInfo, entry.getValue());
                }
            }

        }
    }

    // Looks a job up by name, sending job id 0 alongside the name. An unsuccessful response yields
    // null, which init reads as not found and answers by creating the job.
    private GetJobInfoResponse.Data.JobConfigInfo getJob(String jobName) throws Exception {
        GetJobInfoRequest getJobInfoRequest = new GetJobInfoRequest();
        getJobInfoRequest.setNamespace(schedulerxProperties.getNamespace());
        getJobInfoRequest.setGroupId(schedulerxProperties.getGroupId());
        getJobInfoRequest.setJobId(0l);
        getJobInfoRequest.setJobName(jobName);
        GetJobInfoResponse getJobInfoResponse = client.getAcsResponse(getJobInfoRequest);
        if (getJobInfoResponse.getSuccess()) {
            return getJobInfoResponse.getData().getJobConfigInfo();
        } else {
            return null;
        }
    }

    private void createJob(String jobName, ElasticJobConfigurationProperties elasticJobConfigurationProperties) throws Exception {
        CreateJobRequest req = new CreateJobRequest();
        req.setNamespace(schedulerxProperties.getNamespace());
        req.setGroupId(schedulerxProperties.getGroupId());
        req.setName(jobName);
        req.setParameters(elasticJobConfigurationProperties.getJobParameter());
        // A job class takes precedence and gives job type java. Otherwise a job type gives a shell
        // job whose content is the script.command.line prop. With neither set, no job type is
        // sent.
        if (elasticJobConfigurationProperties.getElasticJobClass() != null) {
            req.setJobType("java");
            req.setClassName(elasticJobConfigurationProperties.getElasticJobClass());
        } else if (elasticJobConfigurationProperties.getElasticJobType() != null) {
            req.setJobType("shell");
            req.setContent(elasticJobConfigurationProperties.getProps().getProperty(SCRIPT_KEY));
        }

        // More than one shard with item parameters gives sharding mode, and those parameters
        // replace the job parameter set above. More than one shard without them gives broadcast. A
        // count of 0 or 1 gives standalone.
        if (elasticJobConfigurationProperties.getShardingTotalCount() > 1) {
            if (elasticJobConfigurationProperties.getShardingItemParameters() != null) {
                req.setExecuteMode("sharding");
                req.setParameters(elasticJobConfigurationProperties.getShardingItemParameters());
            } else {
                req.setExecuteMode("broadcast");
            }
        } else {
            req.setExecuteMode("standalone");
        }

        if (StringUtils.isNotEmpty(elasticJobConfigurationProperties.getDescription())) {
            req.setDescription(elasticJobConfigurationProperties.getDescription());
        }

        if (StringUtils.isNotEmpty(elasticJobConfigurationProperties.getCron())) {
            // crons firing more often than once a minute are scheduled as a fixed second delay
            CronExpression cron = new CronExpression(elasticJobConfigurationProperties.getCron());
            final Date now = new Date();
            final Date nextData = cron.getTimeAfter(now);
            final Date next2Data = cron.getTimeAfter(nextData);
            // Interval is the gap in whole seconds between the next two fire times, so only the
            // first gap is measured. For example, 0/10 * * * * ? gives 10 and is sent as a second
            // delay of 10, while 0 0/5 * * * ? gives 300 and keeps the cron. A gap under one
            // second is raised to 1.
            long interval = (next2Data.getTime() - nextData.getTime()) / 1000;
            if (interval < 60) {
                req.setTimeType(TimeType.SECOND_DELAY.getValue());
                req.setTimeExpression(String.valueOf(interval < 1 ? 1 : interval));
            } else {
                req.setTimeType(TimeType.CRON.getValue());
                req.setTimeExpression(elasticJobConfigurationProperties.getCron());
            }
        }

        /*
        剩下的是通用配置项，按照业务填写即可
         */
        req.setTimeoutEnable(true);
        req.setTimeoutKillEnable(true);
        req.setSendChannel("default");
        req.setFailEnable(true);
        // These fixed values apply to every job regardless of its properties: a timeout of 3600,
        // at most 3 attempts and an attempt interval of 30, in the units the service defines.
        req.setTimeout(3600l);
        req.setMaxAttempt(3);
        req.setAttemptInterval(30);

        // A failed create is logged with the service message and does not throw. Exceptions raised
        // by the client call itself do propagate to init.
        CreateJobResponse res = client.getAcsResponse(req);
        if (res.getSuccess()) {
            LOGGER.info("create schedulerx job successfully, jobId={}, jobName={}", res.getData().getJobId(), jobName);
        } else {
            LOGGER.error("create schedulerx job failed, jobName={}, message={}", jobName, res.getMessage());
        }
    }

    // Reuses the service's job id and name so the existing job is modified in place. The job type
    // is not sent, so a change between class and script only replaces the class name or the
    // content.
    private void updateJob(GetJobInfoResponse.Data.JobConfigInfo jobConfigInfo, ElasticJobConfigurationProperties elasticJobConfigurationProperties) throws Exception {
        UpdateJobRequest req = new UpdateJobRequest();
        req.setNamespace(schedulerxProperties.getNamespace());
        req.setGroupId(schedulerxProperties.getGroupId());
        req.setJobId(jobConfigInfo.getJobId());
        req.setName(jobConfigInfo.getName());
        req.setParameters(elasticJobConfigurationProperties.getJobParameter());
        if (elasticJobConfigurationProperties.getElasticJobClass() != null) {
            req.setClassName(elasticJobConfigurationProperties.getElasticJobClass());
        } else if (elasticJobConfigurationProperties.getElasticJobType() != null) {
            req.setContent(elasticJobConfigurationProperties.getProps().getProperty(SCRIPT_KEY));
        }

        if (elasticJobConfigurationProperties.getShardingTotalCount() > 1) {
            if (elasticJobConfigurationProperties.getShardingItemParameters() != null) {
                req.setExecuteMode("sharding");
                req.setParameters(elasticJobConfigurationProperties.getShardingItemParameters());
            } else {
                req.setExecuteMode("broadcast");
            }
        } else {
            req.setExecuteMode("standalone");
        }

        if (StringUtils.isNotEmpty(elasticJobConfigurationProperties.getDescription())) {
            req.setDescription(elasticJobConfigurationProperties.getDescription());
        }

        // Same cron-to-schedule conversion as createJob: a first gap under 60 seconds becomes a
        // second delay, otherwise the cron is sent unchanged.
        if (StringUtils.isNotEmpty(elasticJobConfigurationProperties.getCron())) {
            // crons firing more often than once a minute are scheduled as a fixed second delay
            CronExpression cron = new CronExpression(elasticJobConfigurationProperties.getCron());
            final Date now = new Date();
            final Date nextData = cron.getTimeAfter(now);
            final Date next2Data = cron.getTimeAfter(nextData);
            long interval = (next2Data.getTime() - nextData.getTime()) / 1000;
            if (interval < 60) {
                req.setTimeType(TimeType.SECOND_DELAY.getValue());
                req.setTimeExpression(String.valueOf(interval < 1 ? 1 : interval));
            } else {
                req.setTimeType(TimeType.CRON.getValue());
                req.setTimeExpression(elasticJobConfigurationProperties.getCron());
            }
        }

        /*
        剩下的是通用配置项，按照业务填写即可
         */
        req.setTimeoutEnable(true);
        req.setTimeoutKillEnable(true);
        req.setSendChannel("default");
        req.setFailEnable(true);
        req.setTimeout(3600l);
        req.setMaxAttempt(3);
        req.setAttemptInterval(30);

        UpdateJobResponse res = client.getAcsResponse(req);
        if (res.getSuccess()) {
            LOGGER.info("update schedulerx job successfully, jobId={}, jobName={}", jobConfigInfo.getJobId(), jobConfigInfo.getName());
        } else {
            LOGGER.error("update schedulerx job failed, jobName={}, message={}", jobConfigInfo.getName(), res.getMessage());
        }
    }
}
