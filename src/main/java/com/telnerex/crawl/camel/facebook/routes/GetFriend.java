package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.FacebookClient;
import com.telnerex.crawl.camel.facebook.FacebookManager;

import facebook4j.Friend;
import facebook4j.ResponseList;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

/**
 * Implements the route to get the Friends objects of a particular user
 *
 */
public class GetFriend extends RouteBuilder {

	@Override
	public void configure() throws Exception {
		
		onException(Exception.class).maximumRedeliveries(0).transform().simple("Error reported: ${exception} - cannot process this message.")
		.to("direct:facebookExceptions").end();
	
		
		// Friends are read once, with no offset and no pagination. The id header is also passed
		// as the userId option, so it chooses whose friends are read. The wire tap hands the list on
		// asynchronously.
		from("direct:getFriends")
		.setHeader("id",body())
		.setHeader("CamelFacebook.userId",body())
		.setBody().constant(FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) getContext()).getCustomProperties().get("userObj"), "userObj"))
		.to("facebook://getFriends?"+getContext().getProperty(CamelDataSource.CONFIG)+"&inBody=reading").wireTap("direct:crawlConnections")
		.end();
		
		//New ids are fetched here
		from("direct:crawlConnections")
		.process(new Processor() {

			// Each friend not yet reported by getProcessId is crawled through direct:getUser.
			// requestBody waits for a reply, so friends are handled one at a time.
			public void process(Exchange exchange) throws Exception {
				CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
				FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
				ResponseList<Friend> list=(ResponseList<Friend>) exchange.getIn().getBody();
				ProducerTemplate crawlFriend=getContext().createProducerTemplate();
				try {
					for (int i=0;i<list.size();i++){
						if(!client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"),list.get(i).getId().toString())){
							crawlFriend.requestBody("direct:getUser", list.get(i).getId().toString(),String.class);
						}
					}
				} finally {
					crawlFriend.stop();
				}
			}
		
		})
		.end();
			
	}

}
