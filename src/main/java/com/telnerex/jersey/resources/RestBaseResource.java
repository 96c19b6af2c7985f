package com.telnerex.jersey.resources;

/**
 * Base class of the REST resources.
 */
public class RestBaseResource {

}
