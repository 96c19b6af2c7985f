/*
 * Internal error keys for ErrorCodeUtil; values 1 to 5 equal the one-based positions that
 * ErrorCodeMap.extract derives from its message list.
 */
package com.telnerex.app.exception;

class ErrorConstants {

    public static final int UNKNOWN_EXCEPTION = 0;
    public static final int SF_MALFORMED_QUERY = 1;
    public static final int DB_QUERY_EXCEPTION_FAIL = 2;
    public static final int DELTA_QUERY_FAIL = 3;
    public static final int FULL_QUERY_FAIL = 4;
    public static final int EXTERNAL_OBJECT_CONNECTION_EXCEPTION = 5;
}
