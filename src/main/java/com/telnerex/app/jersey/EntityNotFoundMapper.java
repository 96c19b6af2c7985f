package com.telnerex.app.jersey;

import com.google.inject.Singleton;
import com.sun.jersey.api.NotFoundException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * A REST path that matches no resource gives HTTP 404 with a JSON SEARestResp naming the path.
 */
@Provider
@Singleton
public class EntityNotFoundMapper implements ExceptionMapper<NotFoundException> {

    @Override
    public Response toResponse(NotFoundException e) {
        String msg = "No resource found for " + e.getNotFoundUri();
        return Response.status(Status.NOT_FOUND).type(MediaType.APPLICATION_JSON)
                .entity(new SEARestResp(Status.NOT_FOUND, Status.NOT_FOUND.getStatusCode(), msg)).build();
    }
}
