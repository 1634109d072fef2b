/*
 * Runtime-visible field constraint that gives a numeric range and a message for values outside it.
 * min must be given. max defaults to Long.MAX_VALUE, which leaves the range open at the top.
 */
package com.alibaba.schedulerx.common.sdk.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention( RetentionPolicy.RUNTIME )
@Documented
public @interface NumValue {
    long min();
    long max() default Long.MAX_VALUE;
    String message();
}
