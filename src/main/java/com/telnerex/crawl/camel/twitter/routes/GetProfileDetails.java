/*
 * Fans the profile crawl out in parallel. One message on "direct:getProfileDetails", whose body is
 * the user name, reaches the profile, follower and friend processors at once, each on its own
 * direct route. Exceptions go to "direct:handleException".
 */
package com.telnerex.crawl.camel.twitter.routes;

import com.telnerex.crawl.camel.twitter.processor.GetFollowers;
import com.telnerex.crawl.camel.twitter.processor.GetFriends;
import com.telnerex.crawl.camel.twitter.processor.GetUserProfile;

import org.apache.camel.builder.RouteBuilder;

public class GetProfileDetails extends RouteBuilder {

    @Override
    public void configure() throws Exception {

        onException(Exception.class).handled(true).to("direct:handleException").end();

        from("direct:getProfileDetails").multicast().parallelProcessing().to("direct:getUserDetails", "direct:getFollowers", "direct:getFriends").end();

        from("direct:getUserDetails").process(new GetUserProfile()).end();
        from("direct:getFollowers").process(new GetFollowers()).end();
        from("direct:getFriends").process(new GetFriends()).end();
    }
}
