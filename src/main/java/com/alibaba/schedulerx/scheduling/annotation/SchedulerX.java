package com.alibaba.schedulerx.scheduling.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a Spring bean as a job: SchedulerxAnnotationBeanPostProcessor registers it as
 * a job handler, which an xxljob job names in its content as {"jobHandler": "name"}. The method
 * takes no argument or one JobContext, and may return a ProcessResult, a Boolean, or anything
 * else (success, with its text as result).
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SchedulerX {

    /**
     * The name of the job handler; the method name when empty.
     */
    String name() default "";
}
