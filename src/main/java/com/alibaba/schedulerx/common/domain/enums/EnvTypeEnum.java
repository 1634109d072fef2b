/*
 * Resolves an environment code to its enum constant through a static map that is built on the
 * first lookup. Input is upper-cased first, so "oxs" finds OXS.
 */
package com.alibaba.schedulerx.common.domain.enums;

import com.google.common.collect.Maps;
import org.apache.commons.lang.StringUtils;

import java.util.Map;

public enum EnvTypeEnum {
    OXS("OXS", "阿里云OXS"),
    ALIBABA("ALIBABA", "集团"),
    UNKNOWN("UNKNOWN", "未知环境");

    private final String code;
    private final String cnDesc;
    /**
     * Volatile, so a thread that sees the replacement map also sees every entry put into it before
     * it was published.
     */
    private static volatile Map<String, EnvTypeEnum> CACHE = Maps.newHashMap();

    EnvTypeEnum(String code, String cnDesc) {
        this.code = code;
        this.cnDesc = cnDesc;
    }

    /**
     * The map is filled as a local copy and then published by swapping the reference, so no reader
     * sees a partly filled map. An unknown code returns null, not UNKNOWN. A null code upper-cases
     * to null and also returns null.
     */
    public static EnvTypeEnum getByCode(String code) {
        if (CACHE.isEmpty()) {
            synchronized (CACHE) {
                if (CACHE.isEmpty()) {
                    Map<String, EnvTypeEnum> cache = Maps.newHashMap();
                    for (EnvTypeEnum type : EnvTypeEnum.values()) {
                        cache.put(type.code, type);
                    }
                    CACHE = cache;
                }
            }
        }
        return CACHE.get(StringUtils.upperCase(code));
    }

    public String getCode() {
        return code;
    }

    public String getCnDesc() {
        return cnDesc;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{code=").append(code);
        buf.append(",cnDesc=").append(cnDesc);
        buf.append("}");
        return buf.toString();
    }
}
