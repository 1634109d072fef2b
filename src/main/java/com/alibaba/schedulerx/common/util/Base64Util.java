package com.alibaba.schedulerx.common.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class Base64Util {

    /**
     * The UTF-8 text of Base64 input.
     */
    public static String decode(String encoded) {
        return new String(Base64.decodeBase64(encoded), StandardCharsets.UTF_8);
    }
}
