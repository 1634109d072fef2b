package com.alibaba.schedulerx.plugin.elasticjob.example;

import com.alibaba.schedulerx.worker.SchedulerxWorker;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * The Spring Boot example of part 001: the worker as a bean, an ElasticJob SimpleJob and
 * DataflowJob whose jobs the auto-configuration creates through the console's OpenAPI, and a
 * method annotated @SchedulerX. Its settings are elasticjob-example.properties; command-line
 * arguments (--name=value) override them.
 */
@SpringBootApplication
public class ElasticJobExampleApplication {

    @Bean
    public SchedulerxWorker schedulerxWorker(@Value("${spring.schedulerx2.domainName}") String domainName,
            @Value("${spring.schedulerx2.groupId}") String groupId, @Value("${spring.schedulerx2.appKey}") String appKey) {
        SchedulerxWorker schedulerxWorker = new SchedulerxWorker();
        schedulerxWorker.setDomainName(domainName);
        schedulerxWorker.setGroupId(groupId);
        schedulerxWorker.setAppKey(appKey);
        return schedulerxWorker;
    }

    public static SpringApplicationBuilder builder() {
        return new SpringApplicationBuilder(ElasticJobExampleApplication.class)
                .properties("spring.config.name=elasticjob-example");
    }

    public static void main(String[] args) {
        builder().run(args);
    }
}
