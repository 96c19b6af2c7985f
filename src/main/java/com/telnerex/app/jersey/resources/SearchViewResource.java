/*
 * Registers a JSON resource at /searchview that declares no request methods of its own.
 */
package com.telnerex.app.jersey.resources;

import javax.inject.Singleton;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Singleton
@Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
@Path("/searchview")
public class SearchViewResource extends BaseResource {
}
