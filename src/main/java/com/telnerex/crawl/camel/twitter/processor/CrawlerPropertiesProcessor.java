/*
 * Copies the paging bounds kept in the shared crawling properties onto the outgoing message as
 * "maxId" and "sinceId" headers, so each search is limited to the window left by the previous
 * batch.
 */
package com.telnerex.crawl.camel.twitter.processor;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.TwitterCrawlerProperties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlerPropertiesProcessor implements Processor {

    private static transient Logger log = LoggerFactory.getLogger(CrawlerPropertiesProcessor.class);

    @Override
    public void process(Exchange exchange) throws Exception {
        // Reads the same TwitterCrawlerProperties instance that TweetsProcessor and the exception
        // route update, so the values here reflect the last completed batch.
        TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) ((CVDefaultCamelContext) exchange.getContext()).getCustomProperties().get("crawlingProperties");

        Long maxId = crawlerProperties.getMaxId();
        Long sinceId = crawlerProperties.getSinceId();
        
        log.debug("Getting next set of tweets with maxId : " + maxId + " and sinceId : " + sinceId);

        exchange.getOut().setHeader("maxId", maxId);
        exchange.getOut().setHeader("sinceId", sinceId);
    }

}
