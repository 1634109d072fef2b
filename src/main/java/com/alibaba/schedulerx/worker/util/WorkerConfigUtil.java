/*
 * Reads the worker's thread pool settings from the worker configuration.
 */
package com.alibaba.schedulerx.worker.util;

import com.alibaba.schedulerx.common.util.ConfigUtil;
import com.alibaba.schedulerx.common.util.StringUtils;

public class WorkerConfigUtil {
    public static boolean isEnableShareContainerPool() {
        String mode = ConfigUtil.getWorkerConfig().getString("thread.pool.mode");
        // A non-empty thread.pool.mode overrides share.container.pool: "all" gives true, and any
        // other value gives false.
        if (StringUtils.isNotEmpty(mode)) {
            return "all".equals(mode);
        }

        return ConfigUtil.getWorkerConfig()
                .getBoolean("share.container.pool", false);
    }

    public static String getThreadPoolMode() {
        // Defaults to "instance" when the key is unset.
        return ConfigUtil.getWorkerConfig().getString("thread.pool.mode", "instance");
    }
}
