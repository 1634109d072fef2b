/*
 * Splits one job into a two-level tree of tasks. process branches on the task name: the root task
 * fans out TestTaskObject items under FIRST_LEVEL_DISPATCH, each of those may fan out again under
 * SECOND_LEVEL_DISPATCH, and those leaf tasks only log their object. The name passed to map is
 * what routes each child back into the matching branch, and getTask returns the object built for
 * that child. A task with any other name ends in a failed result.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import com.google.common.collect.Lists;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TestGridJobProcessor extends MapJobProcessor {

    private final static Logger LOGGER = LogFactory.getLogger(TestGridJobProcessor.class);

    private static final String FIRST_LEVEL_DISPATCH = "FIRST_LEVEL_DISPATCH";
    private static final String SECOND_LEVEL_DISPATCH = "SECOND_LEVEL_DISPATCH";

    @Override
    public ProcessResult process(JobContext context) {
        String taskName = context.getTaskName();
        if ("MAP_TASK_ROOT".equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start root task.");
            LOGGER.info("jobId={}, jobInstanceId={}, jobParameters={}, instanceParameters={}",
                    context.getJobId(), context.getJobInstanceId(), context.getJobParameters(), context.getInstanceParameters());

            List<TestTaskObject> tasks = buildFirstLevelDispatchTasks(context);
            // An empty list has nothing to map, so the task succeeds directly.
            if (CollectionUtils.isEmpty(tasks)) {
                return new ProcessResult(true);
            }
            return map(tasks, FIRST_LEVEL_DISPATCH);
        } else if (FIRST_LEVEL_DISPATCH.equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start FIRST_LEVEL_DISPATCH task.");

            List<TestTaskObject> secondTasks = buildSecondLevelDispatchTasks(context);
            if (CollectionUtils.isEmpty(secondTasks)) {
                return new ProcessResult(true);
            }
            return map(secondTasks, SECOND_LEVEL_DISPATCH);
        } else if (SECOND_LEVEL_DISPATCH.equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start SECOND_LEVEL_DISPATCH task.");

            doLastLevelTask(context);
            return new ProcessResult(true);
        }
        return new ProcessResult(false);
    }

    private void doLastLevelTask(JobContext context) {
        // The cast holds because SECOND_LEVEL_DISPATCH tasks are only created from lists of
        // TestTaskObject.
        TestTaskObject taskObject = (TestTaskObject) context.getTask();
        LOGGER.info("TestTaskObject={}", taskObject);
    }

    private List<TestTaskObject> buildFirstLevelDispatchTasks(JobContext context) {
        List<TestTaskObject> tasks = Lists.newArrayList();
        // Blank job parameters give the default of 10. A non-numeric parameter makes
        // Integer.valueOf throw NumberFormatException out of process.
        int taskNum = 10;
        if (!StringUtils.isBlank(context.getJobParameters())) {
            taskNum = Integer.valueOf(context.getJobParameters());
        }
        // The bound is inclusive, so taskNum 10 yields 11 tasks with ids 0 through 10.
        for(int i=0; i<=taskNum; i++) {
            tasks.add(new TestTaskObject(i, "Hello SchedulerX2.0! This is [TestGridJobProcessor] first level msg_"+i));
        }
        return tasks;
    }

    private List<TestTaskObject> buildSecondLevelDispatchTasks(JobContext context) {
        TestTaskObject firstTaskObject = (TestTaskObject)context.getTask();
        List<TestTaskObject> tasks = Lists.newArrayList();
        // Only first-level ids divisible by 3 branch again, each into id children numbered 0 to
        // id-1. For example, id 6 gives 6 tasks and id 4 gives none. Id 0 passes the test, but the
        // loop runs zero times, so that parent also gets an empty list and succeeds at once.
        if (firstTaskObject.getId() % 3 == 0) {
            for (int i=0; i<firstTaskObject.getId(); i++) {
                tasks.add(new TestTaskObject(i, "Hello SchedulerX2.0! This is [TestGridJobProcessor] second level msg_"+i+" , fisTaskId="+firstTaskObject.getId()));
            }
        }
        return tasks;
    }
}
