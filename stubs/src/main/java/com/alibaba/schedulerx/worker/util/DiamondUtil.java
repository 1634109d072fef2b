/*
 * Stand-in for the maker's configuration-centre client: it answers a key from the worker's own
 * settings, and null when the key is not set there.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.util.ConfigUtil;

public class DiamondUtil {

    public static String getData(String key) {
        return ConfigUtil.getWorkerConfig().getString(key);
    }
}
