/*
 * Defines the "direct:handleException" route that the other route builders forward handled
 * exceptions to, recording the outcome on the shared TwitterCrawlerProperties. A CvException ends
 * tweet paging: maxId resets to Long.MAX_VALUE, and sinceId moves to newSinceId for incremental
 * crawls or to 1 for full ones. Any other exception sets hasException and error code 1, and logs
 * the failing endpoint. Twitter error code 89 is turned into an authentication message with error
 * code 522.
 */
package com.telnerex.crawl.camel.twitter.routes;

import com.telnerex.common.exception.CvException;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.twitter.TwitterCrawlerProperties;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.TwitterException;

public class ExceptionHandler extends RouteBuilder {

    private static transient Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public void configure() throws Exception {

        from("direct:handleException").process(new Processor() {
            @Override
            public void process(Exchange exchange) {

                TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) ((CVDefaultCamelContext) exchange.getContext()).getCustomProperties().get("crawlingProperties");

                // Camel stores the handled exception under EXCEPTION_CAUGHT. If it is null,
                // instanceof is false, so the else branch sets the error flags but skips the
                // message log.
                Exception ex = (Exception) exchange.getProperties().getOrDefault(Exchange.EXCEPTION_CAUGHT, null);

                if (ex instanceof CvException) {
                    // Later empty pages, which keep arriving on each timer tick, change nothing
                    // once tweetsCompleted is true.
                    if (!crawlerProperties.isTweetsCompleted()) {
                        log.info("Finished getting all the Tweets for the crawling profile");
                        crawlerProperties.setTweetsCompleted(true);
                        crawlerProperties.setMaxId(Long.MAX_VALUE);

                        if (crawlerProperties.isIncremental()) {
                            Long newSinceId = crawlerProperties.getNewSinceId();
                            if (newSinceId != null) {
                                log.debug("Updating the sinceId for the next crawl to the value " + newSinceId);
                                crawlerProperties.setSinceId(newSinceId);
                            }
                        } else {
                            crawlerProperties.setSinceId(1L);
                        }
                    }
                } else {

                    crawlerProperties.setHasException(true);
                    crawlerProperties.setErrorCode(1);

                    log.error("Exception Source route {}", exchange.getProperties().getOrDefault(Exchange.FAILURE_ENDPOINT, null));

                    if (ex != null) {
                        log.error("Exception message is [{}] and stacktrace is {}", ex.getMessage(), ex.getStackTrace());

                        if (ex instanceof TwitterException && ((TwitterException) ex).getErrorCode() == 89) {
                            crawlerProperties.setExceptionMessage("Inavlid Authentication Credentials");
                            crawlerProperties.setErrorCode(522);
                        }
                    }
                }

            }
        }).end();

    }

}
