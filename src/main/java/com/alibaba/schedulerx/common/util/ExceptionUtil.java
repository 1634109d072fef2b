package com.alibaba.schedulerx.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of a throwable for logs and reports.
 */
public class ExceptionUtil {

    /**
     * The full stack trace, causes included.
     */
    public static String getTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The class and message of the throwable and of each of its causes.
     */
    public static String getMessage(Throwable t) {
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        for (Throwable cause = t == null ? null : t.getCause(); cause != null && cause != cause.getCause();
             cause = cause.getCause()) {
            sb.append(" Caused by: ").append(cause);
        }
        return sb.toString();
    }
}
