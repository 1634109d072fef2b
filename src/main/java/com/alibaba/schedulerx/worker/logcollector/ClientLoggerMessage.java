package com.alibaba.schedulerx.worker.logcollector;

/**
 * Builds the text of a client log line from a message and its details.
 */
public class ClientLoggerMessage {

    /**
     * Joins the message and the details with single spaces, e.g.
     * ("start fail, worker addr is ", "1.2.3.4", "timeout") gives "start fail, worker addr is 1.2.3.4 timeout".
     */
    public static String appendMessage(String message, String... details) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        if (details != null) {
            for (String detail : details) {
                if (sb.length() > 0 && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                    sb.append(' ');
                }
                sb.append(detail);
            }
        }
        return sb.toString();
    }
}
