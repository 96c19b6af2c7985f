/*
 * Streams tweets matching the keyword in the "streamingKeyword" custom property, groups them into
 * batches and exports each batch to "direct:pushDocsToSolr", counting its size against "dsId".
 * Every tweet is aggregated under the same constant key, so one batch builds at a time and
 * completes at LIVE_TWEETS_BATCH_SIZE tweets. On shutdown the route is deferred, and
 * forceCompletionOnStop flushes a partial batch so tweets already received are still exported. Any
 * exception is marked handled and passed to "direct:handleException".
 */
package com.telnerex.crawl.camel.twitter.routes;

import com.telnerex.crawl.camel.CamelConstants;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.TwitterClient;
import com.telnerex.crawl.camel.twitter.TwitterSolrExport;
import com.telnerex.crawl.camel.twitter.aggregation.TweetsAggregationStrategy;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ShutdownRoute;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.ModelCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Status;

public class GetLiveTweets extends RouteBuilder {

    private static transient Logger log = LoggerFactory.getLogger(GetLiveTweets.class);

    @Override
    public void configure() throws Exception {

        ModelCamelContext context = this.getContext();

        Map<String, Object> customProperties = ((CVDefaultCamelContext) context).getCustomProperties();
        // Read once while the route is configured; changing the property later does not alter the
        // endpoint URI already built.
        String streamingKeyword = (String) customProperties.get("streamingKeyword");

        log.info("Initiating context with live streaming for the keyword {}", streamingKeyword);

        onException(Exception.class).handled(true).to("direct:handleException").end();

        // RAW(...) makes Camel pass the keyword without URI decoding, so characters such as + or
        // spaces reach the filter as written.
        fromF("twitter://streaming/filter?type=%s&keywords=RAW(%s)", "event", streamingKeyword)
                .shutdownRoute(ShutdownRoute.Defer)
                .aggregate(constant(true), new TweetsAggregationStrategy())
                .completionSize(CamelConstants.TwitterCrawler.LIVE_TWEETS_BATCH_SIZE)
                .forceCompletionOnStop()
                .process(new Processor() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void process(Exchange exchange) {

                        Map<String, Object> customProperties = ((CVDefaultCamelContext) exchange.getContext()).getCustomProperties();

                        List<Status> statusObjects = exchange.getIn().getBody(List.class);
                        log.debug("Fetched " + statusObjects.size() + " tweets");

                        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");
                        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

                        // Replaces the aggregated status list with the exported documents, which
                        // the next step sends on.
                        exchange.getOut().setBody(solrExport.getDocuments(statusObjects));
                        client.addProcessedDocs((Long) customProperties.get("dsId"), Long.parseLong(statusObjects.size() + ""));

                    }
                })
                .to("direct:pushDocsToSolr").end();

    }
}
