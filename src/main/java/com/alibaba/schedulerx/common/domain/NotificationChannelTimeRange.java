/*
 * Mutable holder that pairs a time zone name, a nullable flag and a send channel string with a map
 * from string keys to lists of TimeRange; setters store values unchecked and getters return the
 * same references.
 */
package com.alibaba.schedulerx.common.domain;

import java.util.List;
import java.util.Map;

public class NotificationChannelTimeRange {
    private String timezone;
    /**
     * A Boolean wrapper, so it can be null; unboxing a null value throws NullPointerException.
     */
    private Boolean webhookIsAtAll;
    private String sendChannel;
    private Map<String, List<TimeRange>> timeRanges;

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public Map<String, List<TimeRange>> getTimeRanges() {
        return timeRanges;
    }

    public void setTimeRanges(Map<String, List<TimeRange>> timeRanges) {
        this.timeRanges = timeRanges;
    }

    public Boolean getWebhookIsAtAll() {
        return webhookIsAtAll;
    }

    public void setWebhookIsAtAll(Boolean webhookIsAtAll) {
        this.webhookIsAtAll = webhookIsAtAll;
    }

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }
}
