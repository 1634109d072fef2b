/*
 * Runtime-visible annotation that gives a request class its method string and URL path. Both are
 * required, since neither has a default.
 */
package com.alibaba.schedulerx.common.sdk.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OpenApiRequest {
    String method();
    String urlPath();
}
