/*
 * Lets requests on configured paths bypass Solr and builds the node's core container. init
 * compiles the exclusion patterns before super.init, and doFilter checks them on each HTTP request
 * before Solr sees it. createCoreContainer loads the container and publishes it to
 * CoreCollections.
 */
package com.telnerex.solr.servlet;

import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.servlet.ServletUtils;
import org.apache.solr.servlet.SolrDispatchFilter;

/**
 * Solr's dispatch filter, registered inside Guice by CvSolrServletModule. Its core container is
 * a CvCoreContainer, published to CoreCollections; cores load asynchronously after init returns.
 * Requests on the excluded paths go straight on, untouched by Solr's request clean-up.
 */
public class CvSolrDispatchFilter extends SolrDispatchFilter {

    private final List<Pattern> excluded = new ArrayList<>();

    @Override
    public void init(FilterConfig config) throws ServletException {
        String patterns = config.getInitParameter("excludePatterns");
        if (patterns != null) {
            // CvSolrServletModule joins its patterns with commas, so each comma-separated piece is
            // compiled as one regex.
            for (String pattern : patterns.split(",")) {
                excluded.add(Pattern.compile(pattern));
            }
        }
        super.init(config);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            String path = ServletUtils.getPathAfterContext((HttpServletRequest) request);
            for (Pattern pattern : excluded) {
                // lookingAt anchors only at the start of the path, so "/css/.+" matches
                // "/css/a.css" but not "/x/css/a.css".
                if (pattern.matcher(path).lookingAt()) {
                    // Skipping super.doFilter hands the request to the rest of the chain, such as
                    // the REST servlet.
                    chain.doFilter(request, response);
                    return;
                }
            }
        }
        super.doFilter(request, response, chain);
    }

    @Override
    protected CoreContainer createCoreContainer(Path solrHome, Properties extraProperties) {
        CvCoreContainer cores = new CvCoreContainer(loadNodeConfig(solrHome, extraProperties), true);
        cores.load();
        // Until this runs, CoreCollections has no container, and CvSolrStats throws
        // IllegalStateException.
        CoreCollections.setCoreContainer(cores);
        return cores;
    }
}
