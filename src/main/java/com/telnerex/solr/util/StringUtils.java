package com.telnerex.solr.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * String, boolean and date helpers. Not final: com.telnerex.app.utils.StringUtils extends it.
 */
public class StringUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public StringUtils() {
    }

    /**
     * Same as getBoolean(value, false).
     */
    public static Boolean getBoolean(Object value) {
        return getBoolean(value, Boolean.FALSE);
    }

    /**
     * A Boolean is returned as is, the text "true" or "false" (any case, trimmed) as its value;
     * null or any other value gives defaultValue.
     */
    public static Boolean getBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String text = value.toString().trim();
            if (text.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (text.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
        }
        return defaultValue;
    }

    /**
     * Joins the string forms of the items with the separator; null items give "null". A null
     * collection gives null.
     */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Splits the text at each occurrence of the separator (taken literally), trims the parts and
     * drops the empty ones. Null text gives an empty list.
     */
    public static List<String> split(String text, String separator) {
        List<String> parts = new ArrayList<>();
        if (text == null) {
            return parts;
        }
        for (String part : text.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /**
     * Encloses the text in double quotes for a Windows command line, e.g. an argument with spaces.
     * Elsewhere ProcessBuilder passes each argument as it is, so the text stays unchanged there.
     * Null stays null.
     */
    public static String encloseQuote(String text) {
        if (text == null || !System.getProperty("os.name", "").startsWith("Windows")) {
            return text;
        }
        return "\"" + text + "\"";
    }

    /**
     * Formats epoch milliseconds as a UTC timestamp, e.g. 0 gives "1970-01-01T00:00:00Z".
     */
    public static String formatDate(long timeInMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(UTC);
        return format.format(new Date(timeInMillis));
    }

    /**
     * Returns the start (00:00:00.000 UTC) of the day of the given date. Null stays null.
     */
    public static Date truncateTimeFromDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance(UTC, Locale.US);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isStringNullOrWhiteSpace(String text) {
        return text == null || text.trim().isEmpty();
    }
}
