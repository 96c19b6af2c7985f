package com.telnerex.common.exception;

/**
 * Unchecked twin of CvException, for code that cannot throw checked exceptions (lambdas).
 */
public class CvError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CvError(int errorCode, String errorMessage) {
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
