/*
 * Fetches a user's videos through the Camel Facebook component. direct:getVideo copies the user id
 * from the body into the id header, sets offset and route headers, and loads a video reading at
 * the start offset. direct:processVideo calls getVideos, wire-taps a copy to direct:paginatePost,
 * and applies PostProcessor. It then sends non-null output to direct:writeArrayData.
 */
package com.telnerex.crawl.camel.facebook.routes;

import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.facebook.PostProcessor;

import org.apache.camel.builder.RouteBuilder;
import org.json.JSONArray;

public class GetVideo extends RouteBuilder {

    public void configure() throws Exception {
        // Failures are not redelivered; the body turns into an error description and goes to
        // direct:facebookExceptions.
        onException(Exception.class).maximumRedeliveries(0)
                .transform().simple("Error reported: ${exception} - cannot process this message.")
                .to("direct:facebookExceptions")
                .end();
        //get videos for specific userid
        from("direct:getVideo").setHeader("id",body())
                .setHeader("offset", constant(com.telnerex.crawl.camel.facebook.FacebookManager.FACEBOOK_READING_START_OFFSET))
                .setHeader("route",constant("direct:processVideo"))
                .setBody().constant(com.telnerex.crawl.camel.facebook.FacebookManager.
                        getReadingObj((JSONArray)((CVDefaultCamelContext)getContext()).getCustomProperties().get("videoObj"), "videoObj")
                                .offset(com.telnerex.crawl.camel.facebook.FacebookManager.FACEBOOK_READING_START_OFFSET))
                .to("direct:processVideo")
                .end();

        // The reading body and the CONFIG options come from configure time and are shared by all
        // exchanges; only userId varies, taken from the id header. recordType videoObj tags the
        // output for the writer. The paginator gets a copy with the offset and route headers. A
        // null body after PostProcessor leaves the route with nothing written.
        from("direct:processVideo").setHeader("recordType", constant("videoObj"))
                .toD("facebook://getVideos?" + getContext().getProperty(CamelDataSource.CONFIG)
                        + "&inBody=reading&userId=${header.id}")
                .wireTap("direct:paginatePost")
                .process(new PostProcessor())
                .choice()
                .when(body().isNotNull())
                .to("direct:writeArrayData")
                .otherwise()
                .end();
    }
}
