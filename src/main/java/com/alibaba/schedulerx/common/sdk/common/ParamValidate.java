package com.alibaba.schedulerx.common.sdk.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.alibaba.schedulerx.common.exception.RequestCheckException;

/**
 * Checks an object against the {@link NotNull} and {@link NumValue} marks on its fields, the
 * fields of its superclasses included.
 */
public class ParamValidate {

    /**
     * Throws RequestCheckException with the mark's message for the first field that is null while
     * marked NotNull, or that holds a number outside the [min, max] of its NumValue mark.
     */
    public static void doValidator(Object object) throws RequestCheckException {
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class;
             clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                NotNull notNull = field.getAnnotation(NotNull.class);
                NumValue numValue = field.getAnnotation(NumValue.class);
                if (notNull == null && numValue == null) {
                    continue;
                }
                Object value = getValue(field, object);
                if (notNull != null && value == null) {
                    throw new RequestCheckException(notNull.message());
                }
                if (numValue != null && value instanceof Number) {
                    long num = ((Number) value).longValue();
                    if (num < numValue.min() || num > numValue.max()) {
                        throw new RequestCheckException(numValue.message());
                    }
                }
            }
        }
    }

    private static Object getValue(Field field, Object object) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("can not read field " + field.getName(), e);
        }
    }
}
