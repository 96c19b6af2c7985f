package com.telnerex.common.util;

/**
 * Lenient parsing: never throws, and gives the default for null or unparsable input. Strings are
 * trimmed first.
 */
public final class TryParse {

    private TryParse() {
    }

    /**
     * A Boolean is returned as is, and "true"/"false" in any case is parsed. Anything else gives
     * def.
     */
    public static Boolean bool(Object value, Boolean def) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            String s = value.toString().trim();
            if ("true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        return def;
    }

    /**
     * Null gives null. Any other value gives true only for a Boolean true or "true" in any case.
     */
    public static Boolean getBoolean(Object value) {
        if (value == null) {
            return null;
        }
        return bool(value, Boolean.FALSE);
    }

    /**
     * A Number gives its int value; a string is parsed as a whole number.
     */
    public static int integer(Object value, int def) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * Returns null when value is null or not a whole number.
     */
    public static Long longvalue(String value) {
        return longvalue(value, null);
    }

    public static Long longvalue(String value, Long def) {
        if (value != null) {
            try {
                return Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }
}
