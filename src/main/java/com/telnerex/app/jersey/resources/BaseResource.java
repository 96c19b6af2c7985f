package com.telnerex.app.jersey.resources;

import com.telnerex.jersey.resources.RestBaseResource;

/**
 * Base resource for SEA.
 * 
 */
public class BaseResource extends RestBaseResource {

}
