/*
 * Resolves the JobProcessor that runs a job, choosing the loading path from the job type in the
 * JobContext. Java jobs parse JSON content into a JavaProcessorProfile and either load a class
 * from a jar (a local file or an http/https download) or take a class or Spring bean from the
 * customer class loader. XXL-JOB jobs are looked up by handler name in JobProcessorRepository, and
 * K8s and all other types go to ProcessorFactory. Two pieces of shared state steer the loading:
 * SpringContext.context decides between Spring beans and plain reflection, and
 * SchedulerxWorker.CUSTOMER_CLASS_LOADER decides which loader is used. The remaining helpers check
 * a class's type, shorten class names and unwrap Spring scheduled tasks.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.MyClassLoader;
import com.alibaba.schedulerx.common.domain.JobType;
import com.alibaba.schedulerx.common.domain.K8sJobXAttrs;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.ReflectionUtil;
import org.apache.commons.lang.StringUtils;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.domain.JavaProcessorProfile;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.log.LogFactory;
import com.alibaba.schedulerx.worker.log.Logger;
import com.alibaba.schedulerx.worker.processor.JobProcessor;
import com.alibaba.schedulerx.worker.processor.JobProcessorRepository;
import com.alibaba.schedulerx.worker.processor.ProcessorFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;

import org.springframework.scheduling.config.Task;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

public class JobProcessorUtil {
    private static final Logger LOGGER = LogFactory.getLogger(JobProcessorUtil.class);

    /**
     * Job types are compared ignoring case, and any type other than Java, XXL-JOB or K8s falls
     * through to ProcessorFactory.create(context).
     */
    public static JobProcessor getJobProcessor(JobContext context) throws Exception {
        if (JobType.JAVA.getKey().equalsIgnoreCase(context.getJobType())) {
            return getJavaProcessor(context.getContent());
        } else if (JobType.XXLJOB.getKey().equalsIgnoreCase(context.getJobType())) {
            return getXxlJobProcessor(context.getContent());
        } else if (JobType.K8S.getKey().equalsIgnoreCase(context.getJobType())) {
            K8sJobXAttrs xAttrs = JsonUtil.fromJson(context.getXAttrs(), K8sJobXAttrs.class);
            // The factory key keeps the job type as the context spells it, so type T with resource
            // R gives the key T_R.
            return ProcessorFactory.create(context.getJobType() + "_" + xAttrs.getResource());
        }
        return ProcessorFactory.create(context);
    }

    /**
     * 检验 className 是否是 clazz 的子类（如:JavaProcessor,XxlJobProcessor）
     */
    public static Boolean checkJavaProcessor(String className, Class clazz) throws Exception {
        // support spring bean, such as EmailJobProcessor:emailJobProcessor
        int beanIdIndex = className.indexOf(":");
        // Only a colon after the first character marks a bean id, so
        // "EmailJobProcessor:emailJobProcessor" becomes "EmailJobProcessor", while a leading colon
        // or no colon leaves the name unchanged.
        if (beanIdIndex > 0) {
            className = className.substring(0, beanIdIndex);
        }

        Class<?> javaProcessorClass = null;
        // Without a customer loader, the class is loaded by clazz's own loader, and an unknown
        // name throws ClassNotFoundException instead of returning false.
        if (SchedulerxWorker.CUSTOMER_CLASS_LOADER == null) {
            javaProcessorClass = clazz.getClassLoader().loadClass(className);
        } else {
            javaProcessorClass = SchedulerxWorker.CUSTOMER_CLASS_LOADER.loadClass(className);
        }
        // True when the named class is clazz itself or a subtype of it.
        return clazz.isAssignableFrom(javaProcessorClass);
    }

    /**
     * 加载JavaProcessor（jar包、Spring容器或类名）
     */
    public static JobProcessor getJavaProcessor(String content) throws Exception {
        JavaProcessorProfile profile = JsonUtil.fromJson(content, JavaProcessorProfile.class);
        JobProcessor jobProcessor = null;

        if (profile.getJarUrl() != null && !profile.getJarUrl().isEmpty()) {
            String jarUrl = profile.getJarUrl();
            String jarFilePath = jarUrl;

            // A new loader is built on every call with the thread's context loader as parent, so
            // classes from the jar are defined afresh on each call.
            MyClassLoader classLoader = new MyClassLoader(
                new URL[] {}, Thread.currentThread().getContextClassLoader());
            // For example, "file:/opt/a.jar" becomes "/opt/a.jar"; a URL with any other prefix is
            // used as the path unchanged.
            if (jarUrl.startsWith("file:")) {
                jarFilePath = jarUrl.substring("file:".length());
            } else if (jarUrl.startsWith("http:") || jarUrl.startsWith("https:")) {
                // The download returns a local file path, which then goes through the same
                // existence check as local files.
                jarFilePath = FileDownloader.httpDownload(jarUrl);
            } else if (jarUrl.startsWith("hdfs:")) {
                // hdfs is not supported yet
            }

            File jarFile = new File(jarFilePath);
            if (!jarFile.exists()) {
                throw new IOException(jarFilePath + "is not existed!");
            }
            classLoader.addJar(jarFile.toURI().toURL());

            // With a Spring context the jar-aware loader is passed along with the class name;
            // otherwise the class is instantiated reflectively.
            if (SpringContext.context != null) {
                jobProcessor = (JobProcessor) SpringContext.getBean(profile.getClassName(), classLoader);
            } else {
                Class<?> clazz = classLoader.loadClass(profile.getClassName());
                jobProcessor = (JobProcessor) ReflectionUtil.newInstanceWithoutCache(clazz);
            }
        } else {
            if (SpringContext.context != null) {
                try {
                    jobProcessor = (JobProcessor) SpringContext.getBean(
                        profile.getClassName(), SchedulerxWorker.CUSTOMER_CLASS_LOADER);
                } catch (Exception e) {
                    LOGGER.warn("Spring bean not found.", e);
                    throw new RuntimeException("Spring bean not found. Can not found bean by Class="
                            + profile.getClassName());
                }
            } else {
                jobProcessor = (JobProcessor)ReflectionUtil.getInstanceByClassName(
                    profile.getClassName(), SchedulerxWorker.CUSTOMER_CLASS_LOADER);
            }
        }
        return jobProcessor;
    }

    /**
     * Builds the processor reflectively, then fills each field declared directly on its class
     * (inherited fields are not visited) with the Spring bean whose name equals the field name.
     */
    private static JobProcessor initSpringJobProcessor(String className)
            throws Exception{
        JobProcessor jobProcessor =
                (JobProcessor)ReflectionUtil.getInstanceByClassName(
                        className, SchedulerxWorker.CUSTOMER_CLASS_LOADER);
        Field[] fields = jobProcessor.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            // Made accessible so that private fields can be injected.
            fields[i].setAccessible(true);
            String fieldName = fields[i].getName();
            Object object = null;

            // maybe no such spring bean
            // so we ignore the failure during getting bean
            // just print a log
            try {
                // A failed lookup is logged and leaves object null, so that field keeps its
                // constructor value.
                object = SpringContext.getBeanByName(fieldName);
            } catch (Throwable e) {
                LOGGER.warn("initSpringJobProcessor field not found, jobProcessor:" + className + ", fieldName:" + fieldName, e);
            }

            if (object != null) {
                try {
                    fields[i].set(jobProcessor, object);
                } catch (Throwable e) {
                    LOGGER.error("initSpringJobProcessor field set error, jobProcessor:" + className + ", fieldName:" + fieldName + ", object:" + object, e);
                    // Skips the success log; a failed set does not stop the remaining fields.
                    continue;
                }
                LOGGER.info("initSpringJobProcessor set field successfully, jobProcessor:" + className + ", fieldName:" + fieldName);
            }
        }

        return jobProcessor;
    }

    public static JobProcessor getXxlJobProcessor(String content) throws Exception {
        JavaProcessorProfile profile = JsonUtil.fromJson(content, JavaProcessorProfile.class);
        // Only the profile's jobHandler name is used; the class name and jar URL are ignored for
        // this job type.
        return JobProcessorRepository.loadJobProcessor(profile.getJobHandler());
    }

    public static String getSimpleClassName(String content) {
        JavaProcessorProfile profile = JsonUtil.fromJson(content, JavaProcessorProfile.class);

        // Jar-based jobs yield null instead of a name.
        if (profile.getJarUrl() != null && !profile.getJarUrl().isEmpty()) {
            return null;
        }

        String className = profile.getClassName();
        // A blank or null class name is returned as it is.
        if (StringUtils.isNotBlank(className)) {
            // support spring bean, such as EmailJobProcessor:emailJobProcessor
            int beanIdIndex = className.indexOf(":");
            if (beanIdIndex > 0) {
                className = className.substring(0, beanIdIndex);
            }

            // support class, such as cn.xxx.EmailJobProcessor
            if (className.contains(".")) {
                // For example, "cn.xxx.EmailJobProcessor:emailJobProcessor" first loses the bean
                // id and then the package, giving "EmailJobProcessor".
                className = StringUtils.substringAfterLast(className, ".");
            }
        }

        return className;
    }

    public static ScheduledMethodRunnable getScheduledMethodRunnable(Task task) {
        try {
            if (task.getRunnable() instanceof ScheduledMethodRunnable) {
                return (ScheduledMethodRunnable)task.getRunnable();
            } else {
                // Otherwise the runnable is treated as a wrapper holding a field named "runnable".
                // Only the wrapper's own class is searched, so a missing field throws, and the
                // catch below turns that into null.
                Field field = task.getRunnable().getClass().getDeclaredField("runnable");
                field.setAccessible(true);
                Object runObj = field.get(task.getRunnable());
                if (runObj instanceof ScheduledMethodRunnable) {
                    return (ScheduledMethodRunnable)runObj;
                } else {
                    throw new IllegalStateException("Task runnable is not ScheduledMethodRunnable.");
                }
            }
        } catch (Exception e) {
            // Every failure, including a wrapped object of another type, is logged and returns
            // null, so callers must check for null.
            LOGGER.error("JobProcessorUtil error: Task runnable is not ScheduledMethodRunnable.");
            return null;
        }
    }
}
