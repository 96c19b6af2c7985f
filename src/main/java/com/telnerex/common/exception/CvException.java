package com.telnerex.common.exception;

/**
 * Checked exception carrying an error code and a user-facing message. getMessage() returns the
 * same message.
 */
public class CvException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CvException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
