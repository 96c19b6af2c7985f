/*
 * Takes an id from the message body and, unless getProcessId reports it done for the data source,
 * tries it as a page through direct:getPageInfo and then as a user through
 * direct:getFriendsDetail.
 */
package com.telnerex.crawl.camel.facebook.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelCrawlerController;
import com.telnerex.crawl.camel.facebook.FacebookClient;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;

/**
 * Fetches the details of those ids that are encountered while processing objects
 */
public class ProfileCrawler implements Processor{

	public void process(Exchange exchange) throws Exception {
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
		
		String id=exchange.getIn().getBody().toString();
		
		FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
		
		if(!client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"),id))
		{
			ProducerTemplate template = ctxt.createProducerTemplate();
			try{
				template.requestBody("direct:getPageInfo", id, String.class);
			}catch(Exception e){
				// When both lookups fail, the error is logged and the id is recorded as failed, so
				// the lookup failure is not thrown back to the caller.
				try{
					template.requestBody("direct:getFriendsDetail", id, String.class);
				}catch(Exception e1){
					CamelCrawlerController.log.error("Crawl failed "+e1);
					client.addFailedId((Long) ctxt.getCustomProperties().get("dsId"), id,true);
				}
			}finally{
				template.stop();
			}
		}
	}

}
