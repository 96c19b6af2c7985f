/*
 * Reads a user's events a page at a time. direct:getEvent fills the id, start offset and route
 * headers. direct:processEvent then calls getEvents with that id, passes a copy to
 * direct:paginatePost without waiting, and writes any non-null result left after PostProcessor.
 */
package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.FacebookManager;
import com.telnerex.crawl.camel.facebook.PostProcessor;

import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

/**
 * Implements the route to fetch the list of Event Objects 
 *
 */
public class GetEvent extends RouteBuilder {
	
	
	@Override
	public void configure() throws Exception {
		// Exceptions are not retried; the body becomes an error text that
		// direct:facebookExceptions sorts by content.
		onException(Exception.class).maximumRedeliveries(0).transform().simple("Error reported: ${exception} - cannot process this message.")
		.to("direct:facebookExceptions").end();
	
		from("direct:getEvent")
		.setHeader("id",body())
		.setHeader("offset",constant(FacebookManager.FACEBOOK_READING_START_OFFSET)) 
		.setHeader("route",constant("direct:processEvent"))
		.setBody().constant(FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) getContext()).getCustomProperties().get("eventObj"),"eventObj").offset(FacebookManager.FACEBOOK_READING_START_OFFSET))
		.to("direct:processEvent").end();
		

		from("direct:processEvent")
		.setHeader("recordType",constant("eventObj"))
		.toD("facebook://getEvents?"+getContext().getProperty(CamelDataSource.CONFIG)+"&inBody=reading&userId=${header.id}")
		.wireTap("direct:paginatePost")
		.process(new PostProcessor())
		//Only non-null results are written
		.choice().when(body().isNotNull())
		.to("direct:writeArrayData")
		.otherwise().end();
		
	}

}
