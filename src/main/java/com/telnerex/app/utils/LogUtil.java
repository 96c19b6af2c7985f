/*
 * Tab-separated logging helpers over one SLF4J logger, plus reflection-based object dumps for log
 * messages. Each helper formats "level, function, message" with tabs and picks the SLF4J level
 * from its own mapping of the LogLevel enum. The mapping differs between the two logMessage
 * overloads.
 */
package com.telnerex.app.utils;

import java.util.EnumSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

    /**
     * Tags written into each message. ERROR and EXCEPTION are still logged at SLF4J warn level,
     * never error.
     */
    public enum LogLevel {

        ERROR, WARN, EXCEPTION, INFO, VERBOSE
    }

    private final static Logger log = LoggerFactory.getLogger(LogUtil.class);

    final private static String LOG_MESSAGE_FORMAT = "%s\t%s\t%s\t%s";
    final private static String LOG_MESSAGE_FORMAT_1 = "%s\t%s\t%s";

    public static String getString(Object object) {
        return getString(object, false);
    }

    /**
     * Builds a string from the object's fields by reflection, one field per line when multiLine is
     * true. Any exception is logged and gives null.
     */
    public static String getString(Object object, boolean multiLine) {
        String rtVal = null;
        try {
            rtVal = ToStringBuilder.reflectionToString(object, (multiLine) ? ToStringStyle.MULTI_LINE_STYLE : ToStringStyle.DEFAULT_STYLE);
        } catch (Exception e) {
            logException("getStringFromObject", e);
        }

        return rtVal;
    }

    public static void logError(final String function, final String message) {

        // With function "load" and message "failed", the text is "ERROR\tload\tfailed", logged at
        // warn level.
        String printmsg = String.format(LOG_MESSAGE_FORMAT_1, LogLevel.ERROR.toString(), function, message);
        log.warn(printmsg);

    }

    public static void logException(final String function, Exception e) {

        log.error(function, e);

    }

    public static void logInfo(final String function, final String message) {

        String printmsg = String.format(LOG_MESSAGE_FORMAT_1, LogLevel.INFO.toString(), function, message);
        log.info(printmsg);
    }


    public static void logMessage(final String function, final LogLevel loglevel, final String message) {

        String printmsg = String.format(LOG_MESSAGE_FORMAT_1, loglevel.toString(), function, message);

        // ERROR, EXCEPTION and WARN go to warn, VERBOSE to debug, and INFO to info.
        if (EnumSet.of(LogLevel.ERROR, LogLevel.EXCEPTION).contains(loglevel)) {
            log.warn(printmsg);
        } else if (loglevel.equals(LogLevel.WARN)) {
            log.warn(printmsg);
        } else if (loglevel.equals(LogLevel.VERBOSE)) {
            log.debug(printmsg);
        } else {
            log.info(printmsg);
        }
    }

    public static void logMessage(final String function, final LogLevel loglevel, String message, final Object object) {

        String objectStr = null;
        // The object's reflection dump is appended on a new tab-indented line only when the object
        // is non-null and getString succeeds.
        if (object != null && (objectStr = getString(object)) != null) {
            message = message + "\n\t" + objectStr;
        }

        String printmsg = String.format(LOG_MESSAGE_FORMAT_1, loglevel.toString(), function, message);
        // This overload has only two outcomes: ERROR and EXCEPTION go to warn, while WARN and
        // VERBOSE fall to info with INFO.
        if (EnumSet.of(LogLevel.ERROR, LogLevel.EXCEPTION).contains(loglevel)) {
            log.warn(printmsg);
        } else {
            log.info(printmsg);
        }
    }

    public static void logWarn(final String function, final String message) {

        String printmsg = String.format(LOG_MESSAGE_FORMAT_1, LogLevel.WARN.toString(), function, message);
        log.warn(printmsg);

    }

}
