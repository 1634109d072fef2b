package com.alibaba.schedulerx.worker.util;

import org.springframework.context.ApplicationContext;

/**
 * The Spring context the worker runs in (null outside Spring), from which java jobs take their
 * processors as beans. While the context is stopped or closed it is locked, and bean look-ups
 * wait until it is started or refreshed again.
 */
public class SpringContext {

    public static volatile ApplicationContext context = null;

    private static final Object MONITOR = new Object();

    private static boolean locked = false;

    public static void lock() {
        synchronized (MONITOR) {
            locked = true;
        }
    }

    public static void unlock() {
        synchronized (MONITOR) {
            locked = false;
            MONITOR.notifyAll();
        }
    }

    private static void awaitUnlocked() throws InterruptedException {
        synchronized (MONITOR) {
            while (locked) {
                MONITOR.wait();
            }
        }
    }

    /**
     * The bean of the class named className, loaded through classLoader (when null, the context's
     * class loader). "Class:beanId" names the bean by its id, checked against the class.
     */
    public static Object getBean(String className, ClassLoader classLoader) throws Exception {
        awaitUnlocked();
        String beanId = null;
        int beanIdIndex = className.indexOf(":");
        if (beanIdIndex > 0) {
            beanId = className.substring(beanIdIndex + 1);
            className = className.substring(0, beanIdIndex);
        }
        ClassLoader loader = classLoader != null ? classLoader : context.getClassLoader();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        Class<?> clazz = Class.forName(className, true, loader);
        if (beanId != null) {
            return context.getBean(beanId, clazz);
        }
        return context.getBean(clazz);
    }

    /**
     * The bean with the id beanName.
     */
    public static Object getBeanByName(String beanName) throws Exception {
        awaitUnlocked();
        return context.getBean(beanName);
    }
}
