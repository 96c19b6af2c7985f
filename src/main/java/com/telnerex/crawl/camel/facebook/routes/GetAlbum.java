/*
 * Reads a user's albums a page at a time. direct:getAlbum stores the user id, start offset and
 * follow-on route in headers. direct:processAlbum then calls the getAlbums endpoint, hands a copy
 * of the result to direct:paginatePost without waiting, and writes any non-null result left after
 * PostProcessor.
 */
package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.FacebookManager;
import com.telnerex.crawl.camel.facebook.PostProcessor;

import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

/**
 * Implements the route to fetch the list of Album Objects
 *
 */
public class GetAlbum extends RouteBuilder {

	@Override
	public void configure() throws Exception {
		
		// With no redelivery, any exception turns the body into an error text and sends it to
		// direct:facebookExceptions for sorting.
		onException(Exception.class).maximumRedeliveries(0).transform().simple("Error reported: ${exception} - cannot process this message.")
		.to("direct:facebookExceptions").end();
	
		from("direct:getAlbum")
		.setHeader("id",body())
		.setHeader("offset",constant(FacebookManager.FACEBOOK_READING_START_OFFSET)) 
		.setHeader("route",constant("direct:processAlbum"))
		.setBody().constant(FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) getContext()).getCustomProperties().get("albumObj"),"albumObj").offset(FacebookManager.FACEBOOK_READING_START_OFFSET))
		.to("direct:processAlbum").end();
		
		from("direct:processAlbum")
		.setHeader("recordType",constant("albumObj"))
		.toD("facebook://getAlbums?"+getContext().getProperty(CamelDataSource.CONFIG)+"&inBody=reading&userId=${header.id}")
		.wireTap("direct:paginatePost")
		.process(new PostProcessor())
		//Only non-null results are written
		.choice().when(body().isNotNull())
		.to("direct:writeArrayData")
		.otherwise().end();
		
	}

}
