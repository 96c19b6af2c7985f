/*
 * Does the same paged crawl as the follower processor, but over the accounts the user in the
 * message body follows, fetched with getFriendsList. Each page of up to 200 users is exported to
 * "direct:pushDocsToSolr" and counted against "dsId". A TwitterException stops paging with only a
 * warning, after which friendsCompleted is still set to true. Everything it uses is taken from the
 * context's custom properties.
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

public class GetFriends implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(GetFriends.class);

    @SuppressWarnings("unchecked")
    @Override
    public void process(Exchange exchange) throws Exception {

        log.info("Retrieving the Friends of the crawling profile");
        String userName = (String) exchange.getIn().getBody();
        CVDefaultCamelContext context = (CVDefaultCamelContext) exchange.getContext();

        Map<String, Object> customProperties = context.getCustomProperties();
        Twitter twitterObj = (Twitter) customProperties.get("twitterObject");

        ProducerTemplate producer = context.createProducerTemplate();
        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");
        TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) customProperties.get("crawlingProperties");
        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

        // Same cursor contract as the follower crawl: start at -1 and stop once getNextCursor
        // returns 0.
        Long cursor = -1L;
        PagableResponseList<User> users;

        try {
            while (cursor != 0) {
                users = twitterObj.getFriendsList(userName, cursor, 200, true, false);
                producer.sendBody("direct:pushDocsToSolr", solrExport.getDocuments(new CustomUser(users, false, true, false, 2)));
                client.addProcessedDocs((Long) customProperties.get("dsId"), Long.parseLong(users.size() + ""));
                cursor = users.getNextCursor();
            }
        } catch (TwitterException e) {
            log.warn("Could not fetch all friends, will get them in the next crawl", e);
        } finally {
            // Stopped in finally so the template is released whether the loop ends normally, by a
            // caught TwitterException or by any other thrown error.
            producer.stop();
        }

        crawlerProperties.setFriendsCompleted(true);

    }

}
