/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), with only the members that the
 * program calls. It hands the work on to Gson.
 */
package com.alibaba.fastjson;

import com.google.gson.Gson;

public abstract class JSON {
    static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }
}
