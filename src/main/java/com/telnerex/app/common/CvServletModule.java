/*
 * Extends the base Solr servlet module. It adds the "/servlets/" prefix to the inherited exclusion
 * patterns, routes "/servlets/collection" to a singleton servlet, binds the crawler registry and
 * installs REST support.
 */
package com.telnerex.app.common;

import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.jersey.CvSeaRestServletModule;
import com.telnerex.app.servlet.CollectionServlet;
import com.telnerex.solr.servlet.CvSolrServletModule;
import com.google.inject.Singleton;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvServletModule extends CvSolrServletModule
{

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    protected List<String> addExclusionPatterns(List<String> exclusionPatterns)
    {
        // The inherited patterns are kept and the regex "/servlets/.+" is appended. That regex
        // matches any path with at least one character after "/servlets/", for example
        // "/servlets/collection".
        exclusionPatterns = super.addExclusionPatterns(exclusionPatterns);
        exclusionPatterns.add("/servlets/.+");
        return exclusionPatterns;
    }

    protected void addRestSupport()
    {
        install(new CvSeaRestServletModule());
    }

    @Override
    protected void addServlets()
    {
        super.addServlets();

        log.info("Adding Servlets...");

        // Bound as a singleton, so a single servlet instance handles every request to the route
        // registered below.
        bind(CollectionServlet.class).in(Singleton.class);
        serve("/servlets/collection").with(CollectionServlet.class);

        // An untargeted binding, so Guice builds CrawlerControllerRegistry itself using its own
        // scope annotations.
        bind(CrawlerControllerRegistry.class);

        log.info("Servlets Added.");

    }
}
