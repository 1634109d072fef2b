package com.alibaba.schedulerx.common.util;

import com.alibaba.schedulerx.common.domain.TimeType;

public class JobUtil {

    /**
     * Second-level jobs rerun their instance every few seconds.
     */
    public static boolean isSecondTypeJob(TimeType timeType) {
        return TimeType.SECOND_DELAY.equals(timeType);
    }
}
