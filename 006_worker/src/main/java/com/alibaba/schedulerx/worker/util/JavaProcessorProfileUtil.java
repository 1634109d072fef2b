package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.worker.processor.JobProcessor;

/**
 * The processor of a java job, from its content. The look-up (Spring bean, jar URL or class name)
 * is the one of JobProcessorUtil.getJavaProcessor.
 */
public class JavaProcessorProfileUtil {

    public static JobProcessor getJavaProcessor(String content) throws Exception {
        return JobProcessorUtil.getJavaProcessor(content);
    }
}
