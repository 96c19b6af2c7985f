/*
 * Reads solrUrl and dsId from the context's custom properties and builds a route. The route marks
 * each message from direct:pushDocsToSolr as a Solr insert, adds update-chain and data-source
 * parameters, throttles, and sends it to that Solr URL.
 */
package com.telnerex.crawl.camel.common.routes;

import com.telnerex.crawl.camel.CamelConstants;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;

import java.util.Map;

import org.apache.camel.builder.RouteBuilder;

/**
 * Builds the route that pushes documents to Solr.
 */
public class CamelSolrRoutes extends RouteBuilder {

	/**
	 * @see org.apache.camel.builder.RouteBuilder#configure()
	 */
	@Override
	public void configure() throws Exception {
		// The context must be a CVDefaultCamelContext or this cast throws.
		Map<String, Object> customProperties = ((CVDefaultCamelContext) getContext()).getCustomProperties();
		
		String solrUrl = (String) customProperties.get("solrUrl");
		// String.valueOf turns a missing dsId into the text "null".
		String dsId = String.valueOf(customProperties.get("dsId"));
		
		from("direct:pushDocsToSolr").setHeader("SolrOperation", constant("INSERT"))
		.setHeader("SolrParam.update.chain", constant("cv-update-chain")).setHeader("SolrParam.fm.ds", constant(dsId))
				.throttle(CamelConstants.SolrEndpoint.THROTTLE_LIMIT).toF("solr://%s", solrUrl)
				.end();
		
	}

}
