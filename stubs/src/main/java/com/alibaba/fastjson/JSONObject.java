/*
 * Stand-in for the maker's JSON object type (com.alibaba.fastjson.JSONObject), with only the
 * members that the program calls. It hands the work on to Gson.
 */
package com.alibaba.fastjson;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends JSON {
    private final Map<String, Object> map;

    public JSONObject() {
        this(new LinkedHashMap<String, Object>());
    }

    JSONObject(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Sets the value of key and gives the value it had before.
     */
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    /**
     * The value of key as a Long: a number is cut to its whole part, a text is parsed, and a
     * missing, null or empty value gives null.
     */
    public Long getLong(String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }
        return Long.parseLong(text);
    }

    public String toJSONString() {
        return GSON.toJson(map);
    }
}
