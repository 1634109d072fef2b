package com.alibaba.schedulerx.common.domain.enums;

/**
 * The edition of an app group, by the version number that the console gives.
 */
public enum AppVersion {
    ADVANCED(2);

    private final int key;

    AppVersion(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
