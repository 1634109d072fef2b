package com.alibaba.schedulerx.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration.Configuration;

/**
 * Instances of classes named by configuration or by jobs.
 */
public class ReflectionUtil {
    private static final ConcurrentMap<String, Object> INSTANCE_CACHE = new ConcurrentHashMap<String, Object>();

    /**
     * One instance per class name, made with the no-arg constructor on first use. A null class
     * loader means the thread's context class loader.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getInstanceByClassName(String className, ClassLoader classLoader) throws Exception {
        Object instance = INSTANCE_CACHE.get(className);
        if (instance == null) {
            ClassLoader loader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
            instance = newInstanceWithoutCache(Class.forName(className, true, loader));
            Object old = INSTANCE_CACHE.putIfAbsent(className, instance);
            if (old != null) {
                instance = old;
            }
        }
        return (T) instance;
    }

    /**
     * The instances of the classes listed under key, in order; empty when the key is not set.
     */
    public static <T> List<T> getInstancesByConf(Configuration conf, String key) throws Exception {
        List<T> instances = new ArrayList<T>();
        for (String className : conf.getStringArray(key)) {
            if (!className.trim().isEmpty()) {
                instances.add(ReflectionUtil.<T>getInstanceByClassName(className.trim(), null));
            }
        }
        return instances;
    }

    public static Object newInstanceWithoutCache(Class<?> clazz) throws Exception {
        return clazz.newInstance();
    }

    /**
     * Calls the public no-arg method of that name.
     */
    public static Object invokeMethod(Object obj, String methodName) throws Exception {
        Method method = obj.getClass().getMethod(methodName);
        return method.invoke(obj);
    }
}
