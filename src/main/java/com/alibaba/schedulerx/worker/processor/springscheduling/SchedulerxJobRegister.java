package com.alibaba.schedulerx.worker.processor.springscheduling;

import com.alibaba.schedulerx.scheduling.annotation.SchedulerX;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.JobProcessorRepository;
import com.alibaba.schedulerx.worker.processor.ProcessResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Turns bean methods into job handlers of JobProcessorRepository, so that an xxljob job naming
 * the handler runs the method.
 */
public class SchedulerxJobRegister {

    private static final SchedulerxJobRegister INSTANCE = new SchedulerxJobRegister();

    private SchedulerxJobRegister() {
    }

    public static SchedulerxJobRegister getInstance() {
        return INSTANCE;
    }

    /**
     * Registers method of bean under jobName; a null or empty jobName takes the name of the
     * method's @SchedulerX, else the method name. The method takes no argument or one JobContext.
     */
    public void register(String jobName, Object bean, Method method, boolean overwrite) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        if (parameterTypes.length > 1
                || (parameterTypes.length == 1 && !parameterTypes[0].isAssignableFrom(JobContext.class))) {
            throw new IllegalArgumentException("job method " + method
                    + " must take no argument or one JobContext");
        }
        if (!StringUtils.hasText(jobName)) {
            SchedulerX schedulerX = AnnotatedElementUtils.findMergedAnnotation(method, SchedulerX.class);
            jobName = (schedulerX != null && StringUtils.hasText(schedulerX.name())) ? schedulerX.name()
                    : method.getName();
        }
        ReflectionUtils.makeAccessible(method);
        JobProcessorRepository.registerJobProcessor(jobName, new MethodJobProcessor(bean, method), overwrite);
    }

    /**
     * Runs one bean method as a job.
     */
    private static class MethodJobProcessor implements JobProcessor {
        private final Object bean;
        private final Method method;

        MethodJobProcessor(Object bean, Method method) {
            this.bean = bean;
            this.method = method;
        }

        /**
         * A ProcessResult is returned as it is, a Boolean gives its status, null gives success,
         * and any other value gives success with its text as result. What the method throws is
         * thrown on.
         */
        @Override
        public ProcessResult process(JobContext context) throws Exception {
            Object ret;
            try {
                if (method.getParameterTypes().length == 0) {
                    ret = method.invoke(bean);
                } else {
                    ret = method.invoke(bean, context);
                }
            } catch (InvocationTargetException e) {
                Throwable cause = e.getTargetException();
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
            if (ret instanceof ProcessResult) {
                return (ProcessResult) ret;
            } else if (ret instanceof Boolean) {
                return new ProcessResult((Boolean) ret);
            } else if (ret == null) {
                return new ProcessResult(true);
            }
            return new ProcessResult(true, String.valueOf(ret));
        }

        @Override
        public String toString() {
            return method.getDeclaringClass().getName() + "." + method.getName();
        }
    }
}
