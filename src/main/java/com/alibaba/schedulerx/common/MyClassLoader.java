package com.alibaba.schedulerx.common;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader of a job's own jar: the jar is added after creation, and classes not found in the
 * parent are loaded from it.
 */
public class MyClassLoader extends URLClassLoader {

    public MyClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    public void addJar(URL url) {
        addURL(url);
    }
}
