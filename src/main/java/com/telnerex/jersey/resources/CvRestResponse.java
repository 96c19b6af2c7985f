package com.telnerex.jersey.resources;

import javax.ws.rs.core.Response;

/**
 * Envelope of every REST reply: the HTTP-like status code, an error code (0 on success), an error
 * message and the payload. The real HTTP status is 200 whatever this holds.
 */
public class CvRestResponse {

    private int status;
    private int errorCode;
    private String errorMessage;
    private Object response;

    public CvRestResponse() {
        this.status = Response.Status.OK.getStatusCode();
    }

    /**
     * Success carrying the payload.
     */
    public CvRestResponse(Object response) {
        this(Response.Status.OK, 0, null, response);
    }

    public CvRestResponse(Response.Status status, int errorCode, String errorMessage) {
        this(status, errorCode, errorMessage, null);
    }

    public CvRestResponse(Response.Status status, int errorCode, String errorMessage, Object response) {
        this.status = status.getStatusCode();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.response = response;
    }

    /**
     * The error code is 0 for OK and the status code otherwise.
     */
    public CvRestResponse(Response.Status status, String errorMessage) {
        this(status, status == Response.Status.OK ? 0 : status.getStatusCode(), errorMessage, null);
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public Object getResponse() {
        return this.response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }
}
