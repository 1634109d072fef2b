/*
 * After each bean is initialized, looks past any AOP proxy to its real class, finds methods
 * annotated with @SchedulerX (directly or through meta-annotations), and hands each one to the
 * SchedulerxJobRegister singleton as a job. Methods that also carry @Scheduled or @Schedules are
 * left out. The bean itself is returned unchanged, so this processor only registers jobs and never
 * wraps or replaces beans.
 */
package com.alibaba.schedulerx.worker.processor.springscheduling;

import com.alibaba.schedulerx.scheduling.annotation.SchedulerX;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.lang.Nullable;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.Schedules;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

public class SchedulerxAnnotationBeanPostProcessor implements BeanPostProcessor, BeanFactoryAware {

    /**
     * Classes in this set are not scanned at all in postProcessAfterInitialization.
     */
    private final Set<Class<?>> nonAnnotatedClasses = Collections.newSetFromMap(new ConcurrentHashMap<>(64));

    @Nullable
    private BeanFactory beanFactory;

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, String beanName) throws BeansException {
        // Resolves through AOP proxies so annotations declared on the real class are found, not
        // those of a generated proxy class.
        Class<?> targetClass = AopProxyUtils.ultimateTargetClass(bean);
        if (!this.nonAnnotatedClasses.contains(targetClass)) {
            // Walks the class hierarchy and keeps only methods whose merged @SchedulerX set is
            // non-empty.
            Set<Method> methods = MethodIntrospector.selectMethods(targetClass, new ReflectionUtils.MethodFilter() {
                @Override
                public boolean matches(Method method) {
                    Set<SchedulerX> schedulerXAnnotations = AnnotatedElementUtils.getAllMergedAnnotations(method,
                            SchedulerX.class);
                    return !CollectionUtils.isEmpty(schedulerXAnnotations);
                }
            });

            if (methods != null && methods.size() > 0) {
                for (Method method : methods) {
                    // skip @Scheduled method
                    Set<Scheduled> scheduledAnnotations = AnnotatedElementUtils.getMergedRepeatableAnnotations(method, Scheduled.class, Schedules.class);
                    if (scheduledAnnotations != null && scheduledAnnotations.size() > 0) {
                        continue;
                    }

                    // Maps the method found on the target class to the one callable on the bean's
                    // runtime class, which may be a proxy.
                    Method invocableMethod = AopUtils.selectInvocableMethod(method, bean.getClass());
                    // The register receives the bean instance together with the resolved method,
                    // so the job is invoked on the bean as Spring exposes it.
                    SchedulerxJobRegister.getInstance().register(null, bean, invocableMethod, true);
                }
            }
        }
        return bean;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }
}
