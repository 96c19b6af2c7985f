/*
 * Defines internal direct routes. direct:log logs the body, and direct:ignoreexception clears it.
 * The write routes turn the body into JSON with ListJSONProcessor and forward it to the push
 * routes. Those pass the body text, the recordType header, and the context's camelClient and dsId
 * to a new JSONProcessor. The context must be a CVDefaultCamelContext whose custom properties hold
 * camelClient and a Long dsId.
 */
package com.telnerex.crawl.camel.common.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelClient;
import com.telnerex.crawl.camel.base.CamelCrawlerController;
import com.telnerex.crawl.camel.common.JSONProcessor;
import com.telnerex.crawl.camel.common.processor.ListJSONProcessor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;

public class UtilityRoutes extends RouteBuilder {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.camel.builder.RouteBuilder#configure()
	 */
	@Override
	public void configure() throws Exception {

		from("direct:log").process(new Processor() {

			@Override
			public void process(Exchange exchange) throws Exception {
				if (exchange != null && exchange.getIn().getBody() != null) {
					// The body is written at error level whatever its content.
					CamelCrawlerController.log.error(exchange.getIn().getBody().toString());
				}
			}

		}).end();

		from("direct:ignoreexception").process(new Processor() {

			@Override
			public void process(Exchange exchange) throws Exception {
				if (exchange != null) {
					// Clearing the body means later steps see null and the push routes skip
					// processing.
					exchange.getIn().setBody(null);
				}
			}

		}).end();

		// Object and array data share the JSON conversion and differ only in the push route they
		// reach.
		from("direct:writeObjectData").process(new ListJSONProcessor()).to("direct:pushObjectToSolr").end();

		from("direct:writeArrayData").process(new ListJSONProcessor()).to("direct:pushArrayToSolr").end();

		from("direct:pushArrayToSolr").process(new Processor() {

			@Override
			public void process(Exchange exchange) throws Exception {
				// Each exchange gets its own JSONProcessor, so the synchronized post method locks
				// only within this exchange.
				JSONProcessor jsonFlattener = new JSONProcessor();
				CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
				// dsId must be stored as a Long or the cast throws; the recordType header becomes
				// the field that selects mappings.
				jsonFlattener.processJSONArray(
						(CamelClient) ctxt.getCustomProperties().get("camelClient"),
						exchange.getIn().getBody(String.class), (Long) ctxt.getCustomProperties().get("dsId"),
						exchange.getIn().getHeader("recordType"));

			}
		}).end();

		from("direct:pushObjectToSolr").process(new Processor() {

			@Override
			public void process(Exchange exchange) throws Exception {
				JSONProcessor jsonFlattener = new JSONProcessor();
				CVDefaultCamelContext ctxt = (CVDefaultCamelContext) exchange.getContext();
				jsonFlattener.processJSONObject(
						(CamelClient) ctxt.getCustomProperties().get("camelClient"),
						exchange.getIn().getBody(String.class), (Long) ctxt.getCustomProperties().get("dsId"),
						exchange.getIn().getHeader("recordType"));
			}
		}).end();
	}
}
