/*
 * Pages through the followers of the user named in the message body, 200 per request. Each page
 * becomes Solr documents sent to "direct:pushDocsToSolr", and the page size is added to the
 * processed-document count for the data source in "dsId". The Twitter client, exporter, counter
 * and crawl state all come from the context's custom properties. A TwitterException ends paging
 * early and is only logged. followersCompleted is set to true either way.
 */
package com.telnerex.crawl.camel.twitter.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.CustomUser;
import com.telnerex.crawl.camel.twitter.TwitterClient;
import com.telnerex.crawl.camel.twitter.TwitterCrawlerProperties;
import com.telnerex.crawl.camel.twitter.TwitterSolrExport;

import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class GetFollowers implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(GetFollowers.class);

    @SuppressWarnings("unchecked")
    @Override
    public void process(Exchange exchange) throws Exception {

        log.info("Retrieving the followers for the crawling profile");
        String userName = (String) exchange.getIn().getBody();
        CVDefaultCamelContext context = (CVDefaultCamelContext) exchange.getContext();

        Map<String, Object> customProperties = context.getCustomProperties();
        Twitter twitterObj = (Twitter) customProperties.get("twitterObject");

        ProducerTemplate producer = context.createProducerTemplate();
        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");
        TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) customProperties.get("crawlingProperties");
        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

        // Twitter cursor paging starts at -1, and the API returns 0 as the next cursor after the
        // last page. For example, 450 followers give pages of 200, 200 and 50, then a cursor of 0
        // ends the loop.
        Long cursor = -1L;
        PagableResponseList<User> users;

        try {
            while (cursor != 0) {
                users = twitterObj.getFollowersList(userName, cursor, 200, true, false);
                producer.sendBody("direct:pushDocsToSolr", solrExport.getDocuments(new CustomUser(users, true, false, false, 1)));
                client.addProcessedDocs((Long) customProperties.get("dsId"), Long.parseLong(users.size() + ""));
                cursor = users.getNextCursor();

            }
        } catch (TwitterException e) {
            log.warn("Could not fetch all followers, will get them in the next crawl", e);
        } finally {
            // The template is created for each call, so it is stopped here however the loop ends.
            producer.stop();
        }

        crawlerProperties.setFollowersCompleted(true);

    }

}
