package com.telnerex.crawl.camel.facebook;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;

import facebook4j.Page;
import facebook4j.User;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Drops a User or Page body, by setting the body to null, when its id is already recorded as
 * processed for the data source, and otherwise records the id. The client and id come from the
 * context properties "camelClient" and "dsId".
 */
public class UserPageProcessor implements Processor{	
	public void process(Exchange exchange) throws Exception {
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
		FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
		try {
			// For a Page body this cast throws ClassCastException, which sends control to the Page
			// handling below. A failure while the body really is a User is rethrown.
			User fbUser = (User) exchange.getIn().getBody();
			if(client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"), fbUser.getId())){
				exchange.getIn().setBody(null);
			}
		}catch (Exception e) {
			if (exchange.getIn().getBody() instanceof User) throw e;
			// Body is not a User, so it is handled as a Page
			Page fbPage = (Page) exchange.getIn().getBody();
			if(client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"), fbPage.getId())){
				exchange.getIn().setBody(null);
			}
		}
	}
}
