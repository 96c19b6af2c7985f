package com.telnerex.common;

import java.io.Serializable;

/**
 * Error carried in responses. Code 0 means "no error"; any other code is an error with its
 * message.
 */
public class ErrorObj implements Serializable {

    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String errorMessage;

    /**
     * Creates an object holding no error (code 0).
     */
    public ErrorObj() {
    }

    public ErrorObj(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Records an error. The first non-zero code is kept; later messages are appended to the
     * message with "; ".
     */
    public void AddError(int code, String msg) {
        if (this.errorCode == 0) {
            this.errorCode = code;
            this.errorMessage = msg;
        } else if (msg != null) {
            this.errorMessage = (this.errorMessage == null) ? msg : this.errorMessage + "; " + msg;
        }
    }

    /**
     * Records the error held by other. A null other, or one with code 0, changes nothing.
     */
    public void AddError(ErrorObj other) {
        if (other != null && other.getErrorCode() != 0) {
            AddError(other.getErrorCode(), other.getErrorMessage());
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "ErrorObj [errorCode=" + this.errorCode + ", errorMessage=" + this.errorMessage + "]";
    }
}
