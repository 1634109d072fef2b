/*
 * Runs a two-level map job: the root task builds numbered task objects and maps them as
 * first-level tasks, each first-level task whose id divides by 3 maps that many second-level
 * tasks, and each second-level task only logs its object. The task name in the context picks the
 * branch in process, and any unknown name is reported as failure.
 */
package com.alibaba.schedulerx.worker.processor.demo;

import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.processor.MapJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class TestGridJobProcessor extends MapJobProcessor {
    private static final Logger LOGGER = LogFactory.getLogger(TestGridJobProcessor.class);

    /**
     * Passed to map as child task names and matched in process to pick the level, so both uses
     * must agree.
     */
    private static final String FIRST_LEVEL_DISPATCH = "FIRST_LEVEL_DISPATCH";
    private static final String SECOND_LEVEL_DISPATCH = "SECOND_LEVEL_DISPATCH";

    /**
     * 执行顺序：
     * 1. root task 按 jobParameters（默认10）生成 id 为 0 到该值的第一层子任务
     * 2. id 能被3整除的第一层子任务再生成 id 个第二层子任务
     * 3. 第二层子任务直接执行，不再map，任务结束。
     * @param context 任务上下文
     * @return 执行结果
     */
    @Override
    public ProcessResult process(JobContext context) {
        String taskName = context.getTaskName();
        // The same name that isRootTask checks for the root task.
        if ("MAP_TASK_ROOT".equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start root task.");
            LOGGER.info("jobId={}, jobInstanceId={}, jobParameters={}, instanceParameters={}",
                context.getJobId(), context.getJobInstanceId(), context.getJobParameters(), context.getInstanceParameters());
            List<TestTaskObject> msg = buildFirstLevelDispatchTasks(context);
            if (CollectionUtils.isEmpty(msg)) {
                // 任务结束
                return new ProcessResult(true);
            }
            return map(msg, FIRST_LEVEL_DISPATCH);
        }

        if (FIRST_LEVEL_DISPATCH.equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start FIRST_LEVEL_DISPATCH task.");
            List<TestTaskObject> msg = buildSecondLevelDispatchTasks(context);
            if (CollectionUtils.isEmpty(msg)) {
                // 任务结束
                return new ProcessResult(true);
            }
            return map(msg, SECOND_LEVEL_DISPATCH);
        }

        if (SECOND_LEVEL_DISPATCH.equals(taskName)) {
            LOGGER.info("[TestGridJobProcessor] Start SECOND_LEVEL_DISPATCH task.");
            doLastLevelTask(context);
            // 到此，不需要再map下去，任务结束。
            return new ProcessResult(true);
        }
        // Any unrecognized task name is reported as failure.
        return new ProcessResult(false);
    }

    private void doLastLevelTask(JobContext context) {
        // The cast relies on the dispatched object deserializing back to TestTaskObject.
        TestTaskObject msg = (TestTaskObject) context.getTask();
        LOGGER.info(msg);
    }

    private List<TestTaskObject> buildFirstLevelDispatchTasks(JobContext context) {
        List<TestTaskObject> msg = Lists.newArrayList();
        int taskNum = 10; // 默认
        // A non-blank jobParameters must be an integer; otherwise Integer.valueOf throws
        // NumberFormatException out of process.
        if (!StringUtils.isBlank(context.getJobParameters())) {
            taskNum = Integer.valueOf(context.getJobParameters());
        }
        // The inclusive bound creates taskNum+1 tasks; the default gives ids 0 through 10, eleven
        // tasks.
        for ( int i = 0; i <= taskNum; ++i) {
            msg.add(new TestTaskObject(i, "Hello SchedulerX2.0! This is [TestGridJobProcessor] first level msg_" + i));
        }
        return msg;
    }

    private List<TestTaskObject> buildSecondLevelDispatchTasks(JobContext context) {
        TestTaskObject firstTaskObject = (TestTaskObject) context.getTask();
        List<TestTaskObject> msg = Lists.newArrayList();
        // With ids 0-10, ids 0, 3, 6 and 9 qualify; id 0 yields an empty list and finishes at
        // once, while 3, 6 and 9 yield 3+6+9=18 second-level tasks.
        if (firstTaskObject.getId() % 3 == 0) {
            // 生成第二层级任务
            for (int i = 0; i < firstTaskObject.getId(); ++i) {
                msg.add(new TestTaskObject(i, "Hello SchedulerX2.0! This is [TestGridJobProcessor] second level msg_" + i
                        + " , fisTaskId=" + firstTaskObject.getId()));
            }
        }
        return msg;
    }

    @Override
    public void postProcess(JobContext context) {
        // Writes to standard output rather than the logger.
        System.out.println("postProcess");
    }
}
