/*
 * Runtime-visible marker for fields that must not be null. It carries the message to report for
 * such a field.
 */
package com.alibaba.schedulerx.common.sdk.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description  非空项标记
 */
@Target({ElementType.FIELD})
@Retention( RetentionPolicy.RUNTIME )
@Documented
public @interface NotNull {
    // Required, because no default is given.
    String message();
}
