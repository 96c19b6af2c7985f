/*
 * Maps ErrorConstants values to the numeric error codes reported to clients through a fixed table
 * filled once when the class loads. Keys without an entry fall back to a caller-given default, or
 * to 1 in the one-argument form.
 */
package com.telnerex.app.exception;

import java.util.HashMap;
import java.util.Map;

/** This class maps the internal error constants to error codes
 * 
 */
public class ErrorCodeUtil {

    private static Map<Integer, Integer> errormap = new HashMap<Integer, Integer>();
    static {
        errormap.put(ErrorConstants.UNKNOWN_EXCEPTION, 1);
        errormap.put(ErrorConstants.SF_MALFORMED_QUERY, 433);
        errormap.put(ErrorConstants.DB_QUERY_EXCEPTION_FAIL, 28);
        errormap.put(ErrorConstants.DELTA_QUERY_FAIL, 24);
        errormap.put(ErrorConstants.FULL_QUERY_FAIL, 27);
        errormap.put(ErrorConstants.EXTERNAL_OBJECT_CONNECTION_EXCEPTION, 437);
    }

    public static int getErrorCode(int errorCode) {
        return getErrorCode(errorCode, 1);
    }

    public static int getErrorCode(int errorCode, int defaultCode) {
        return errormap.getOrDefault(errorCode, defaultCode);
    }
}
