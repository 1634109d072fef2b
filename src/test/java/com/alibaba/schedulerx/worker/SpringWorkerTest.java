package com.alibaba.schedulerx.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

import com.alibaba.schedulerx.scheduling.annotation.SchedulerX;
import com.alibaba.schedulerx.stub.server.ServerStandIn;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.alibaba.schedulerx.worker.processor.springscheduling.SchedulerxAnnotationBeanPostProcessor;

/**
 * The worker as a bean of a Spring context: java jobs take their processor from the context
 * (waiting while it is stopped), and methods annotated @SchedulerX run as xxljob jobs.
 */
public class SpringWorkerTest {
    private static StandIn standIn;
    private static AnnotationConfigApplicationContext context;

    /**
     * Answers with the greeting bean that Spring gives it.
     */
    public static class GreetingProcessor implements JobProcessor {
        /**
         * The greeting injected from the String bean; each result is the greeting, a space and the
         * job parameters.
         */
        private final String greeting;

        public GreetingProcessor(String greeting) {
            this.greeting = greeting;
        }

        @Override
        public ProcessResult process(JobContext context) {
            return new ProcessResult(true, greeting + " " + context.getJobParameters());
        }
    }

    public static class Jobs {
        @SchedulerX
        public boolean refuse() {
            return false;
        }

        @SchedulerX
        @Scheduled(fixedDelay = 3600000)
        public void scheduledToo() {
        }
    }

    @Configuration
    public static class Config {
        @Bean
        public SchedulerxWorker schedulerxWorker() {
            // No init() is called here; the heartbeat awaited in start() shows that the context
            // brings the worker up.
            return standIn.newWorker();
        }

        @Bean
        public static SchedulerxAnnotationBeanPostProcessor schedulerxAnnotationBeanPostProcessor() {
            // Static, so Spring can create this post-processor without first creating the Config
            // instance.
            return new SchedulerxAnnotationBeanPostProcessor();
        }

        @Bean
        public String greeting() {
            return "greetings from spring";
        }

        @Bean
        public GreetingProcessor greetingProcessor(String greeting) {
            // The greeting parameter is filled from the String bean above.
            return new GreetingProcessor(greeting);
        }

        @Bean
        public Jobs jobs() {
            return new Jobs();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        // The constructor refreshes the context, creating the worker and the other beans.
        context = new AnnotationConfigApplicationContext(Config.class);
        assertTrue(standIn.awaitHeartbeat(StandIn.GROUP, 15000));
    }

    @AfterClass
    public static void stop() throws Exception {
        context.close();
        standIn.server.stop();
    }

    @Test
    public void javaJobRunsTheBeanItNamesAndTheWorkerReportsSpring() throws Exception {
        // The part after ':' names the bean to run, greetingProcessor.
        long id = standIn.submit("class=" + GreetingProcessor.class.getName() + ":greetingProcessor params=to-all");
        ServerStandIn.InstanceEntry end = standIn.awaitEnd(id, 10000);
        assertEquals("SUCCESS", end.status);
        assertEquals("greetings from spring to-all", end.result);
        assertEquals("spring", standIn.server.getWorkers().get(0).starter);
    }

    @Test
    public void schedulerXMethodFailsItsJobByFalseAndAScheduledOneIsNoHandler() throws Exception {
        // The content names the handler by method name.
        long refused = standIn.submit("type=xxljob content={\"jobHandler\":\"refuse\"}");
        long scheduled = standIn.submit("type=xxljob content={\"jobHandler\":\"scheduledToo\"}");
        assertEquals("FAILED", standIn.awaitEnd(refused, 10000).status);
        ServerStandIn.InstanceEntry notRegistered = standIn.awaitEnd(scheduled, 10000);
        assertEquals("FAILED", notRegistered.status);
        assertTrue(notRegistered.result, notRegistered.result.contains("no job handler registered by name=scheduledToo"));
    }

    @Test
    public void javaJobWaitsForTheBeanWhileTheContextIsStopped() throws Exception {
        // Stopped, not closed: the beans stay, and start() later resumes the context.
        context.stop();
        long id;
        try {
            // Only the class is given here; the processor must still come from the context, as the
            // greeting in the result shows.
            id = standIn.submit("class=" + GreetingProcessor.class.getName() + " params=later");
            Thread.sleep(1500);
            String status = standIn.server.getInstances().get(id).status;
            // After 1.5 seconds the instance must be neither SUCCESS nor FAILED, that is, still
            // waiting for the context.
            assertTrue(status, !status.equals("SUCCESS") && !status.equals("FAILED"));
        } finally {
            // Restarted in finally, so later tests have a running context even if the check above
            // fails.
            context.start();
        }
        ServerStandIn.InstanceEntry end = standIn.awaitEnd(id, 10000);
        assertEquals("SUCCESS", end.status);
        assertEquals("greetings from spring later", end.result);
    }
}
