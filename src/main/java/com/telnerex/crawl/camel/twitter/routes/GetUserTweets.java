/*
 * Every 10 seconds runs a search for the "searchKeyword" custom property, bounded by the maxId and
 * sinceId that CrawlerPropertiesProcessor places in headers. Each result list goes in parallel to
 * TweetsProcessor, whose documents are sent to "direct:pushDocsToSolr", and to RetweetsProcessor.
 * Because TweetsProcessor lowers maxId after each page, successive ticks walk back through older
 * tweets until an empty page throws CvException to the exception route.
 */
package com.telnerex.crawl.camel.twitter.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.processor.CrawlerPropertiesProcessor;
import com.telnerex.crawl.camel.twitter.processor.RetweetsProcessor;
import com.telnerex.crawl.camel.twitter.processor.TweetsProcessor;

import java.util.Map;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.model.ModelCamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserTweets extends RouteBuilder {

    private static transient Logger log = LoggerFactory.getLogger(GetUserTweets.class);

    @SuppressWarnings("unchecked")
    @Override
    public void configure() throws Exception {

        ModelCamelContext context = this.getContext();
        Map<String, Object> customProperties = ((CVDefaultCamelContext) context).getCustomProperties();

        log.info("Initiating context to fetch Tweets of the user profile");

        onException(Exception.class).handled(true).to("direct:handleException").end();

        fromF("timer://twitterTimer?period=%s", "10s")
                .process(new CrawlerPropertiesProcessor())
                .setHeader("CamelTwitterMaxId", header("maxId"))
                .setHeader("CamelTwitterSinceId", header("sinceId"))
                .toF("twitter://search?type=%s&keywords=RAW(%s)", "polling", customProperties.get("searchKeyword"))
                .multicast()
                .parallelProcessing()
                .to("direct:getTweets", "direct:getRetweets").end();

        from("direct:getTweets")
                .process(new TweetsProcessor())
                .to("direct:pushDocsToSolr").end();

        from("direct:getRetweets")
                .process(new RetweetsProcessor()).end();

    }
}
