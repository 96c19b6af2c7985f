/*
 * Sorts the error messages that the Facebook routes send to direct:facebookExceptions by their
 * text. A null body and the favorite_teams error on a Page are handed to direct:ignoreexception.
 * The request limit message and every other message record the exchange's id header as a failed id
 * for the data source, and only those other messages then go on to direct:log.
 */
package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.facebook.FacebookClient;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;

public class ExceptionHandler extends RouteBuilder {

	public void configure() throws Exception {
		
		from("direct:facebookExceptions")
		
		.choice()			
			.when(body().isNull()).to("direct:ignoreexception")
			               
			.when(body().contains("Tried accessing nonexisting field (favorite_teams) on node type (Page)")).to("direct:ignoreexception")
			//If we reached our limit in terms of making request to Facebook endpoint.
			.when(body().contains("User request limit reached")).process(new Processor( ) {
				public void process(Exchange exchange) throws Exception {
					// Exchanges without an id header record nothing, since there is no id to
					// store.
					if(exchange != null && exchange.getIn().getHeader("id") != null)
					{
						CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
						FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
						client.addFailedId((Long) ctxt.getCustomProperties().get("dsId"), exchange.getIn().getHeader("id").toString(),true);
					}
				}
			})
			
			.otherwise().process(new Processor( ) {
				public void process(Exchange exchange) throws Exception {
					if(exchange != null && exchange.getIn().getHeader("id") != null)
					{
						CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
						FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
						client.addFailedId((Long) ctxt.getCustomProperties().get("dsId"), exchange.getIn().getHeader("id").toString(),true);
					}
					
				}
			})
			
			.to("direct:log")
			.end();
	}

}
