/*
 * Reads a user's feed of posts a page at a time. direct:getFeed fills the id, start offset and
 * route headers. direct:processFeed then calls getFeed with that id, passes a copy to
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
 * Implements the route to fetch the list of Post Objects 
 *
 */
public class GetFeed extends RouteBuilder {

	@Override
	public void configure() throws Exception {
		
		// Exceptions are not retried; the body is replaced with an error text and sent to
		// direct:facebookExceptions.
		onException(Exception.class).maximumRedeliveries(0).transform().simple("Error reported: ${exception} - cannot process this message.")
		.to("direct:facebookExceptions").end();
	
		from("direct:getFeed")
		.setHeader("id",body())
		.setHeader("offset",constant(FacebookManager.FACEBOOK_READING_START_OFFSET)) 
		.setHeader("route",constant("direct:processFeed"))
		.setBody().constant(FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) getContext()).getCustomProperties().get("postObj"),"postObj").offset(FacebookManager.FACEBOOK_READING_START_OFFSET))
		.to("direct:processFeed").end();
		
		
		from("direct:processFeed")
		.setHeader("recordType",constant("postObj"))
		.toD("facebook://getFeed?"+getContext().getProperty(CamelDataSource.CONFIG)+"&inBody=reading&userId=${header.id}")
		.wireTap("direct:paginatePost")
		.process(new PostProcessor())
		//Only non-null results are written
		.choice().when(body().isNotNull())
		.to("direct:writeArrayData")
		.otherwise().end();
		
	}

}
