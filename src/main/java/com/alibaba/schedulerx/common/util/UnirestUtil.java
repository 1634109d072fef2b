package com.alibaba.schedulerx.common.util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mashape.unirest.http.Unirest;

/**
 * Reads the console's JSON answers.
 */
public class UnirestUtil {

    /**
     * GETs the url that urlPattern gives with the args put in for {0}, {1}... and returns the
     * elements of the answer's data array: whole numbers as Long, the rest as String. An answer
     * that is not a success throws with its message.
     */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> getSetData(String urlPattern, Object... args) throws Exception {
        Object[] textArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            textArgs[i] = String.valueOf(args[i]);
        }
        String url = MessageFormat.format(urlPattern, textArgs);
        String body = Unirest.get(url).asString().getBody();
        JsonObject result = JsonParser.parseString(body).getAsJsonObject();
        if (!result.has("success") || !result.get("success").getAsBoolean()) {
            throw new Exception("request " + url + " failed: " + body);
        }
        Set<Object> data = new HashSet<Object>();
        JsonElement dataElement = result.get("data");
        if (dataElement != null && dataElement.isJsonArray()) {
            for (JsonElement element : dataElement.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                    data.add(element.getAsLong());
                } else {
                    data.add(element.getAsString());
                }
            }
        }
        return (Set<T>) data;
    }
}
