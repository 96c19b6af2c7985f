package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.UserPageProcessor;
import com.telnerex.crawl.camel.facebook.processor.ConnectionCrawler;
import com.telnerex.crawl.camel.facebook.processor.Paginator;
import com.telnerex.crawl.camel.facebook.processor.ProfileCrawler;
import com.telnerex.crawl.camel.facebook.processor.UserInfoProcessor;

import facebook4j.User;

import java.util.ArrayList;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

public class GetUser extends RouteBuilder {

    public void configure() throws Exception {
        // Applies to every route in this builder: no retry, and an error text is sent to
        // direct:facebookExceptions.
        onException(Exception.class).maximumRedeliveries(0)
                .transform().simple("Error reported: ${exception} - cannot process this message.")
                .to("direct:facebookExceptions")
                .end();

        // A null body is taken to mean the logged-in user.
        from("direct:getUser")
                .choice()
                .when(body().isNull())
                .to("direct:getLoggedInUser")
                .otherwise()
                .process(new ProfileCrawler())
                .end();

        // The userObj reading is built once at configure time and reused. The wire taps each get a
        // copy of the exchange before the body is reduced to an id.
        from("direct:getLoggedInUser")
                .setHeader("recordType", constant("userObj"))
                .setBody().constant(com.telnerex.crawl.camel.facebook.FacebookManager.getReadingObj
                        ((JSONArray)((CVDefaultCamelContext)getContext()).
                                getCustomProperties().get("userObj"), "userObj") )
                .to("facebook://me?" + getContext().getProperty(CamelDataSource.CONFIG) + "&inBody=reading")
                .process(new UserPageProcessor())
                .wireTap("direct:writeObjectData")
                .wireTap("direct:getUserInfo")
                .process(new Processor() {
                    public void process(Exchange exchange) throws Exception {
                        // The cast expects UserPageProcessor to leave a facebook4j User in the
                        // body. Any other type throws ClassCastException, which the onException
                        // clause reports.
                        User fbUser = (User) exchange.getIn().getBody();
                        // Each multicast target then receives the bare user id as its body.
                        exchange.getIn().setBody(fbUser.getId());
                    }
                })
                .multicast().parallelProcessing()
                .to((((ArrayList<String>)((CVDefaultCamelContext)getContext()).getCustomProperties().get("selectedRoutes"))).
                        toArray(new String[((ArrayList<String>)((CVDefaultCamelContext)getContext()).getCustomProperties().get("selectedRoutes")).size()]))
                .end();

        // selectedRoutes is read when routes are configured, so later changes to that list are not
        // seen. Each target gets the incoming body with recordType set to userObj.
        from("direct:getFriendsDetail")
                .setHeader("recordType", constant("userObj"))
                .multicast().parallelProcessing()
                .to((((ArrayList<String>)((CVDefaultCamelContext)getContext()).getCustomProperties().get("selectedRoutes"))).
                        toArray(new String[((ArrayList<String>)((CVDefaultCamelContext)getContext()).getCustomProperties().get("selectedRoutes")).size()]))
                .enrich("direct:processUser")
                .end();

        // The id header carries the body into toD's userId. getUserInfo runs asynchronously on a
        // copy, while the write is synchronous.
        from("direct:processUser").setHeader("id", body())
                .setBody().constant(com.telnerex.crawl.camel.facebook.FacebookManager.getReadingObj
                    ((JSONArray)((CVDefaultCamelContext)getContext()).
            getCustomProperties().get("userObj"), "userObj"))
                .toD("facebook://getUser?" + getContext().getProperty(CamelDataSource.CONFIG) + "&inBody=reading&userId=${header.id}")
                .wireTap("direct:getUserInfo")
                .to("direct:writeObjectData")
                .end();

        from("direct:getConnections").process(new ConnectionCrawler()).end();

        from("direct:getUserInfo").process(new UserInfoProcessor()).end();

        // Receives the wire-tapped copies from the photo, post, tagged and video routes.
        from("direct:paginatePost").process(new Paginator()).end();
    }
 }
