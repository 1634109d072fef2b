/*
 * Builds a JavaProcessor from a JSON profile that names a class and optionally a jar URL. Without
 * a jar, the class comes from the worker's customer class loader; with one, the jar is resolved to
 * a local file and loaded through a fresh class loader. In both cases the instance comes from the
 * Spring context when one is set, otherwise by reflection.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.MyClassLoader;
import com.alibaba.schedulerx.common.util.JsonUtil;
import com.alibaba.schedulerx.common.util.ReflectionUtil;
import com.alibaba.schedulerx.worker.SchedulerxWorker;
import com.alibaba.schedulerx.worker.domain.JavaProcessorProfile;
import com.alibaba.schedulerx.worker.processor.JavaProcessor;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class JavaProcessorProfileUtil {

    public static JavaProcessor getJavaProcessor(String content) throws Exception {
        JavaProcessor jobProcessor;
        JavaProcessorProfile profile = JsonUtil.fromJson(content, JavaProcessorProfile.class);
        // A null or empty jar URL means the class is expected on the worker's customer class
        // loader.
        if (profile.getJarUrl() == null || profile.getJarUrl().isEmpty()) {
            if (SpringContext.context != null) {
                jobProcessor = (JavaProcessor)SpringContext.getBean(profile.getClassName(), SchedulerxWorker.CUSTOMER_CLASS_LOADER);
            } else {
                jobProcessor = ReflectionUtil.getInstanceByClassName(profile.getClassName(), SchedulerxWorker.CUSTOMER_CLASS_LOADER);
            }
        } else {
            String url = profile.getJarUrl();
            String filePath = url;
            // A new loader is made on every call, parented to the calling thread's context loader.
            MyClassLoader classLoader = new MyClassLoader(new URL[]{}, Thread.currentThread().getContextClassLoader());
            if(url.startsWith("file:")) {
                filePath = url.substring("file:".length());
            } else if (url.startsWith("http:") || url.startsWith("https:")){
                // The downloaded file's local path becomes the path checked and loaded below.
                filePath = FileDownloader.httpDownload(url);
            } else if (url.startsWith("hdfs:")){
            }
            File file = new File(filePath);
            // Only file:, http: and https: URLs change the path; any other URL is used as a file
            // path unchanged.
            if(!file.exists()) {
                throw new IOException(filePath + "is not existed!");
            }
            classLoader.addJar(file.toURI().toURL());
            if (SpringContext.context != null) {
                jobProcessor = (JavaProcessor)SpringContext.getBean(profile.getClassName(), classLoader);
            } else {
                Class<?> clazz = classLoader.loadClass(profile.getClassName());
                // Uses the uncached variant, which fits a class loader created anew on each call.
                jobProcessor = (JavaProcessor)ReflectionUtil.newInstanceWithoutCache(clazz);
            }
        }
        return jobProcessor;
    }
}
