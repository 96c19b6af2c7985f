/*
 * Fetches the single profile named in the message body with showUser and wraps it in a one-element
 * list for CustomUser. It then counts one processed document for "dsId" and sends the exported
 * documents to "direct:pushDocsToSolr". Unlike the follower and friend crawls, nothing is caught
 * here, so a TwitterException from showUser propagates to the route's onException handler and on
 * to "direct:handleException".
 */
package com.telnerex.crawl.camel.twitter.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.CustomUser;
import com.telnerex.crawl.camel.twitter.TwitterClient;
import com.telnerex.crawl.camel.twitter.TwitterSolrExport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Twitter;
import twitter4j.User;

public class GetUserProfile implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(GetUserProfile.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        log.info("Retrieving the data about the profile being crawled");
        CVDefaultCamelContext context = (CVDefaultCamelContext) exchange.getContext();

        String userName = (String) exchange.getIn().getBody();

        Map<String, Object> customProperties = context.getCustomProperties();
        Twitter twitterObj = (Twitter) customProperties.get("twitterObject");
        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");
        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

        ProducerTemplate producer = context.createProducerTemplate();
        try {
            User userProfile = twitterObj.showUser(userName);
            List<User> user = new ArrayList<>();
            user.add(userProfile);

            // Counted before the send, so if getDocuments or sendBody throws, the count of one has
            // already been added.
            client.addProcessedDocs((Long) customProperties.get("dsId"), 1L);
            producer.sendBody("direct:pushDocsToSolr", solrExport.getDocuments(new CustomUser(user, false, false, true, 0)));
        } finally {
            // Releases the template created for this call even when showUser throws.
            producer.stop();
        }
    }
}
