package com.alibaba.schedulerx.worker.util;

import java.io.File;

/**
 * Figures of the machine the worker runs on.
 */
public class SystemManagementUtil {

    /**
     * Used share of the disk that holds the user's home directory (where the H2 task file lives),
     * as a fraction from 0 to 1.
     */
    public static float getUserDiskSpacePercent() {
        File home = new File(System.getProperty("user.home"));
        long total = home.getTotalSpace();
        if (total <= 0) {
            return 0F;
        }
        return (float) (total - home.getUsableSpace()) / total;
    }
}
