/*
 * Carries a prebuilt HTTP 500 response whose JSON body is an SEARestResp holding the given error
 * code and message; throwing it ends a request with that body.
 */
package com.telnerex.app.jersey;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class CvCustomException extends WebApplicationException {
    private static final long serialVersionUID = 1L;

    public CvCustomException(int errorCode, String message) {
        super(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(
                new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, errorCode, message))
                .type(MediaType.APPLICATION_JSON).build());
    }
}
