package com.telnerex.crawl.camel.facebook;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;

import facebook4j.Album;
import facebook4j.Event;
import facebook4j.Photo;
import facebook4j.Post;
import facebook4j.ResponseList;
import facebook4j.Video;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Filters a list body so that only items not yet processed for this data source remain, and marks
 * those items as processed. The item type comes from the "recordType" header. The client and the
 * data source id come from the context properties "camelClient" and "dsId".
 */
public class PostProcessor implements Processor{
	
	public void process(Exchange exchange) throws Exception {
		CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
		FacebookClient client = (FacebookClient) ctxt.getCustomProperties().get("camelClient");
		if(exchange.getIn().getBody() != null){
			ResponseList<Object> posts= (ResponseList<Object>) exchange.getIn().getBody();
			// After a removal, i is decremented so the element that shifted into index i is still
			// checked. For example, with [A,B] where A is already recorded, A is removed, i goes
			// to -1 and then back to 0, and B is checked.
			for(int i = 0; i < posts.size(); i++){
				String processId = "";
				if(exchange.getIn().getHeader("recordType").toString().equals("postObj")){
					processId =((Post) posts.get(i)).getId().toString();
				}else if(exchange.getIn().getHeader("recordType").toString().equals("eventObj")){
					processId =((Event) posts.get(i)).getId().toString();
				}else if(exchange.getIn().getHeader("recordType").toString().equals("photoObj")){
					processId =((Photo) posts.get(i)).getId().toString();
				}else if(exchange.getIn().getHeader("recordType").toString().equals("videoObj")){
					processId =((Video) posts.get(i)).getId().toString();
				}else if(exchange.getIn().getHeader("recordType").toString().equals("albumObj")){
					processId =((Album) posts.get(i)).getId().toString();
				}
				// getProcessId also records unseen ids, so a repeat of the same id later in this
				// list, or in a later exchange, is dropped.
				if(client.getProcessId((Long) ctxt.getCustomProperties().get("dsId"), processId)){
					posts.remove(i);
					i--;
				}
			}
			exchange.getIn().setBody(posts);
		}
	}
}
