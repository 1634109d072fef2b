package com.alibaba.schedulerx.worker.domain;

/**
 * The content of a java job, read from its JSON: the processor class (or "Class:beanId" for a
 * Spring bean), the jar that holds it, and for xxljob jobs the name of the registered job handler.
 */
public class JavaProcessorProfile {

    private String className;

    /**
     * A "file:" or "http:" URL of the jar that holds the class; empty when the class is on the
     * worker's own class path.
     */
    private String jarUrl;

    private String jobHandler;

    public String getClassName() {
        return className;
    }

    public String getJarUrl() {
        return jarUrl;
    }

    public String getJobHandler() {
        return jobHandler;
    }
}
