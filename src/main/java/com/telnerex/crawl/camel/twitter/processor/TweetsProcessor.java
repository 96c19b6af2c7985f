/*
 * Turns one search result page into Solr documents on the out body and moves the crawl backwards
 * in time. maxId is set one below the oldest tweet's id, so the next search excludes every tweet
 * already seen. An empty page throws CvException with code 1, which the exception route reads as
 * the end of the tweets. newSinceId is set only once, from the first batch, to remember the newest
 * tweet for the next incremental crawl.
 */
package com.telnerex.crawl.camel.twitter.processor;

import com.telnerex.common.exception.CvException;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.TwitterClient;
import com.telnerex.crawl.camel.twitter.TwitterCrawlerProperties;
import com.telnerex.crawl.camel.twitter.TwitterSolrExport;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Status;

public class TweetsProcessor implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(TweetsProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {

        List<Status> statusObjects = exchange.getIn().getBody(List.class);

        if (statusObjects.size() == 0) {
            throw new CvException(1, "Finished getting all the tweets");
        }

        // Results are newest first, so the last element has the smallest id. For example, ids 900
        // down to 850 give lastTweetId 850, and maxId becomes 849.
        Long lastTweetId = statusObjects.get(statusObjects.size() - 1).getId();

        Map<String, Object> customProperties = ((CVDefaultCamelContext) exchange.getContext()).getCustomProperties();
        TwitterSolrExport solrExport = (TwitterSolrExport) customProperties.get("solrExportObject");
        TwitterClient client = (TwitterClient) customProperties.get("camelClient");

        exchange.getOut().setBody(solrExport.getDocuments(statusObjects));

        log.debug("Fetched " + statusObjects.size() + " tweets");

        client.addProcessedDocs((Long) customProperties.get("dsId"), Long.parseLong(statusObjects.size() + ""));

        TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) customProperties.get("crawlingProperties");

        crawlerProperties.setMaxId(lastTweetId - 1);

        if (crawlerProperties.getNewSinceId() == null) {
            crawlerProperties.setNewSinceId(statusObjects.get(0).getId()); //keep the newest tweet id from the first batch
        }

    }
}
