package com.telnerex.crawl.camel.twitter.aggregation;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

import twitter4j.Status;

/**
 * Collects streamed tweets into one batch: the aggregated exchange's body is a List of the
 * twitter4j Status bodies, in arrival order.
 */
public class TweetsAggregationStrategy implements AggregationStrategy {

    @SuppressWarnings("unchecked")
    @Override
    public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {
        Status tweet = newExchange.getIn().getBody(Status.class);
        if (oldExchange == null) {
            List<Status> tweets = new ArrayList<>();
            if (tweet != null) {
                tweets.add(tweet);
            }
            newExchange.getIn().setBody(tweets);
            return newExchange;
        }
        if (tweet != null) {
            oldExchange.getIn().getBody(List.class).add(tweet);
        }
        return oldExchange;
    }
}
