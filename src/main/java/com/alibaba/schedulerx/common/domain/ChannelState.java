/*
 * A JSON-mapped bean holding sms and mail values and an encrypted flag, next to a process-wide KEY
 * that init sets after checking it. The main method prints one bean serialized through JsonUtil,
 * then reads one back from JSON that omits encrypted.
 */
package com.alibaba.schedulerx.common.domain;

import com.alibaba.schedulerx.common.util.JsonUtil;

public class ChannelState {
    private String sms;
    private String mail;
    /**
     * This is a primitive, so it is never null and starts as false until it is set.
     */
    private boolean encrypted;

    public static String KEY = null;
    public static final String KEY_NAME = "contact.encrypt.key";

    public ChannelState() {}

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Each valid call overwrites KEY. A null or empty key throws before KEY changes.
     */
    public static void init(String key) {
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("Key cannot be null or empty");
        }
        KEY = key;
    }

    public static void main(String[] args) {
        ChannelState channelState = new ChannelState();
        channelState.setMail("OK");

        String jsonStr = JsonUtil.toJson(channelState);
        System.out.println(jsonStr);


        String json = "{\"mail\":\"OK\"}";
        ChannelState channelState1 = JsonUtil.fromJson(json, ChannelState.class);
        System.out.println(channelState1.isEncrypted());
    }
}
