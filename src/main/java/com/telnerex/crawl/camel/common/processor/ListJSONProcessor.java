/*
 * Serializes a non-null message body to JSON text with Gson and sets it back as the body,
 * requesting JsonArray as its type.
 */
package com.telnerex.crawl.camel.common.processor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class ListJSONProcessor implements Processor {
	public ListJSONProcessor(){
		
	}
	
	public void process(Exchange exchange) throws Exception {
		Gson jsonConverter = new Gson();
		// A null body is left untouched.
		if(exchange.getIn().getBody() != null) {
			exchange.getIn().setBody(jsonConverter.toJson(exchange.getIn().getBody()), JsonArray.class);
		}
	}
}
