/*
 * Fetches a Facebook page in two steps. direct:getPageInfo sends the incoming id to every route
 * listed in the selectedRoutes property at once, then enriches the result from
 * direct:getPageDetails. That route reads the page with the pageObj fields and writes it when the
 * reply is not null.
 */
package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.FacebookManager;

import java.util.ArrayList;

import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

public class GetPage extends RouteBuilder {

	@Override
	public void configure() throws Exception {
		
		onException(Exception.class).maximumRedeliveries(0).transform().simple("Error reported: ${exception} - cannot process this message.")
		.to("direct:facebookExceptions").end();
		
		//The page id is multicast to all the selected routes in parallel
		//and then enriched with the page details
		from("direct:getPageInfo")
		.multicast().parallelProcessing().to((String[])((ArrayList)((CVDefaultCamelContext) getContext()).getCustomProperties().get("selectedRoutes"))
				.toArray(new String[((ArrayList)((CVDefaultCamelContext) getContext()).getCustomProperties().get("selectedRoutes")).size()]))
		.enrich("direct:getPageDetails")
		.end();
		
		//Fetches the page object and writes it when present
		from("direct:getPageDetails")
		.setHeader("id",body())
		.setHeader("recordType",constant("pageObj"))
		.setBody().constant(FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) getContext()).getCustomProperties().get("pageObj"),"pageObj"))
		.toD("facebook://getPage?"+getContext().getProperty(CamelDataSource.CONFIG)+"&inBody=reading&pageId=${header.id}")
		.choice()
		 .when(body().isNotNull()).to("direct:writeObjectData")
		 .otherwise().end();
		
	}

}
