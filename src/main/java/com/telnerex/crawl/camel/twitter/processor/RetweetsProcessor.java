/*
 * For each tweet in the incoming list, requests its retweets and, when there are any, exports them
 * to "direct:pushDocsToSolr" and adds their number to the processed count for "dsId". A
 * TwitterException on any tweet leaves the loop, so later tweets in the list get no retweets this
 * pass. The exception is logged as a warning and not rethrown, so it never reaches the exception
 * route.
 */
package com.telnerex.crawl.camel.twitter.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.TwitterClient;
import com.telnerex.crawl.camel.twitter.TwitterSolrExport;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class RetweetsProcessor implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(RetweetsProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        CVDefaultCamelContext context = (CVDefaultCamelContext) exchange.getContext();
        
        Map<String, Object> customProperties = context.getCustomProperties();
        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");

        ProducerTemplate producer = context.createProducerTemplate();
        Twitter twitterObj = (Twitter) customProperties.get("twitterObject");
        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

        try {
            List<Status> statusObjects = exchange.getIn().getBody(List.class);

            for (Status obj : statusObjects) {

                // One API request per tweet, so a list of 100 tweets makes 100 getRetweets calls.
                ResponseList<Status> retweets = twitterObj.getRetweets(obj.getId());

                // Empty responses are skipped, so no empty batch is sent or counted.
                if (!retweets.isEmpty()) {
                    log.debug("Fetched " + retweets.size() + " retweets for the tweet - " + obj.getText());
                    producer.sendBody("direct:pushDocsToSolr", solrExport.getDocuments(retweets));
                    client.addProcessedDocs((Long) customProperties.get("dsId"), Long.parseLong(retweets.size() + ""));
                }

            }
        } catch (TwitterException e) {
            log.warn("Could not fetch all retweets", e);
        } finally {
            producer.stop();
        }
    }
}
