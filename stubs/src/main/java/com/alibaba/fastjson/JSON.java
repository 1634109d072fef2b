/*
 * Stand-in for the maker's JSON library (com.alibaba.fastjson), with only the members that the
 * program calls. It hands the work on to Gson.
 */
package com.alibaba.fastjson;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

public abstract class JSON {
    static final Gson GSON = new Gson();
    /**
     * Reads whole numbers as Long, so ids keep their exact value.
     */
    static final Gson PARSER = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Parses a JSON object text; null, empty or "null" text gives null, any other text that is
     * not a JSON object throws.
     */
    public static JSONObject parseObject(String text) {
        Map<String, Object> map = PARSER.fromJson(text, MAP_TYPE);
        return map == null ? null : new JSONObject(map);
    }
}
