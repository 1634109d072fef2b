/*
 * Stand-in for the maker's JSON library type annotation (com.alibaba.fastjson.annotation.JSONType),
 * with only the members that the program uses.
 */
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type for JSON handling; seeAlso names the subtypes that may stand for it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JSONType {
    Class<?>[] seeAlso() default {};
}
