package com.telnerex.common.util;

import com.telnerex.common.exception.CvError;
import com.telnerex.common.exception.CvException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text for logs and for users.
 */
public final class StackTraceUtil {

    private static final int DEFAULT_FRAMES = 5;

    private StackTraceUtil() {
    }

    /**
     * Class, message and the first five frames, then the same for each cause.
     */
    public static String getBriefErrorDetail(Throwable e) {
        return getBriefErrorDetail(e, DEFAULT_FRAMES);
    }

    /**
     * Class, message and the first frames frames, then the same for each cause.
     */
    public static String getBriefErrorDetail(Throwable e, int frames) {
        if (e == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Throwable t = e;
        int depth = 0;
        while (t != null && depth < 10) {
            if (depth > 0) {
                sb.append(System.lineSeparator()).append("Caused by: ");
            }
            sb.append(t.toString());
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < trace.length && i < frames; i++) {
                sb.append(System.lineSeparator()).append("\tat ").append(trace[i]);
            }
            if (trace.length > frames) {
                sb.append(System.lineSeparator()).append("\t... ").append(trace.length - frames).append(" more");
            }
            t = (t.getCause() == t) ? null : t.getCause();
            depth++;
        }
        return sb.toString();
    }

    /**
     * The text to show a user: the error message of a CvException or CvError, otherwise the
     * exception's message, or its toString() when it has none.
     */
    public static String getErrorMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        String msg;
        if (e instanceof CvException) {
            msg = ((CvException) e).getErrorMessage();
        } else if (e instanceof CvError) {
            msg = ((CvError) e).getErrorMessage();
        } else {
            msg = e.getMessage();
        }
        return (msg == null) ? e.toString() : msg;
    }

    /**
     * The full stack trace, causes included.
     */
    public static String getCompleteErrorDetail(Throwable e) {
        return getStackTrace(e);
    }

    /**
     * The full stack trace, causes included.
     */
    public static String getStackTrace(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            e.printStackTrace(pw);
        }
        return sw.toString();
    }
}
