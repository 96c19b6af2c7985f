package com.telnerex.app.jersey;

import com.google.inject.Singleton;
import com.sun.jersey.api.ParamException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A path, query, form, header or cookie parameter that cannot be converted (e.g. "abc" for a Long
 * id) gives HTTP 400 with a JSON SEARestResp naming the parameter.
 */
@Provider
@Singleton
public class ParamExceptionMapper implements ExceptionMapper<ParamException> {

    @Override
    public Response toResponse(ParamException e) {
        String msg = String.format("Invalid value for %s parameter '%s'", e.getParameterType().getSimpleName(),
                e.getParameterName());
        if (e.getCause() != null) {
            msg += ": " + e.getCause().getMessage();
        }
        return Response.status(Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON)
                .entity(new SEARestResp(Status.BAD_REQUEST, Status.BAD_REQUEST.getStatusCode(), msg)).build();
    }
}
