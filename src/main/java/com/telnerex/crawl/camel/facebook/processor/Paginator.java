/*
 * Decides whether another page of a Facebook list must be read. When the list in the body is
 * exactly as long as FacebookManager.FACEBOOK_READING_LIMIT, it sends a new Reading, moved on by
 * that limit, to the route named in the route header. The id, route, offset and recordType headers
 * carry the state from one page to the next, so each page that comes back full starts the next
 * request.
 */
package com.telnerex.crawl.camel.facebook.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.facebook.FacebookManager;

import facebook4j.Reading;
import facebook4j.ResponseList;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.json.JSONArray;

/**
 * Checks if we have fetched the total limit of a particular object from Facebook endpoint
 * and process the next record. This is required as there is a limit imposed by Facebook to
 * fetch record in sets.
 */
public class Paginator  implements Processor{

	public void process(Exchange exchange) throws Exception {
	
		if(exchange.getIn().getBody() != null)
		{
			int totalElements=0;
		
			// Only the five listed recordType values count the list; any other value leaves the
			// count at 0. A missing recordType header throws here.
			if(exchange.getIn().getHeader("recordType").toString().equals("postObj")){
				totalElements=((ResponseList) exchange.getIn().getBody()).size();
			} else if(exchange.getIn().getHeader("recordType").toString().equals("eventObj")){
				totalElements=((ResponseList) exchange.getIn().getBody()).size();
			} else if(exchange.getIn().getHeader("recordType").toString().equals("photoObj")){
				totalElements=((ResponseList) exchange.getIn().getBody()).size();
			} else if(exchange.getIn().getHeader("recordType").toString().equals("videoObj")){
				totalElements=((ResponseList) exchange.getIn().getBody()).size();
			} else if(exchange.getIn().getHeader("recordType").toString().equals("albumObj")){
				totalElements=((ResponseList) exchange.getIn().getBody()).size();
			}
			
			if(totalElements==FacebookManager.FACEBOOK_READING_LIMIT){
			
				ProducerTemplate crawlRemaining=exchange.getContext().createProducerTemplate();
				try {
				Map<String, Object> headerObj=new HashMap<String, Object>();
				headerObj.put("id",exchange.getIn().getHeader("id"));
				String route=exchange.getIn().getHeader("route").toString();
				headerObj.put("route",route);
			
				// The offset header is parsed from its text and moved one page forward: offset 0
				// becomes 0 plus the reading limit, and the next full page adds the limit again.
				int offsetManipulated=Integer.parseInt(exchange.getIn().getHeader("offset").toString())+FacebookManager.FACEBOOK_READING_LIMIT;
				headerObj.put("offset",offsetManipulated);
			
				Reading obj =new Reading(); 			
				// The field list is looked up in the context's custom properties under the
				// recordType header, so each recordType needs a matching JSONArray there.
				obj=FacebookManager.getReadingObj((JSONArray) ((CVDefaultCamelContext) exchange.getContext())
						.getCustomProperties().get(exchange.getIn().getHeader("recordType")),exchange.getIn().getHeader("recordType").toString())
						.offset(offsetManipulated);
				// recordType is not copied into the new headers; the process routes shown set it
				// themselves.
				crawlRemaining.sendBodyAndHeaders(route,obj,headerObj);
				} finally {
					crawlRemaining.stop();
				}
			}
		}
	}

	
}
