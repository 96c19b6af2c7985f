package com.telnerex.solr.servlet;

import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.servlet.ServletModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.solr.core.CoreContainer;

/**
 * Routes every request through Solr's dispatch filter, except the paths matching the exclusion
 * patterns, which go on to the servlets of this module (the REST servlet and the ones the
 * subclass adds). Also binds the node's core container.
 */
public class CvSolrServletModule extends ServletModule {

    /** Solr admin-UI statics, as in Solr's own web.xml, plus the REST prefix. */
    private static final List<String> DEFAULT_EXCLUSIONS = Collections.unmodifiableList(Arrays.asList(
            "/partials/.+", "/libs/.+", "/css/.+", "/js/.+", "/img/.+", "/templates/.+",
            CvRestServletModule.REST_PREFIX + "/.+"));

    @Override
    protected void configureServlets() {
        bind(CvSolrDispatchFilter.class).in(Singleton.class);
        List<String> exclusions = addExclusionPatterns(new ArrayList<>(DEFAULT_EXCLUSIONS));
        filter("/*").through(CvSolrDispatchFilter.class,
                Collections.singletonMap("excludePatterns", String.join(",", exclusions)));
        addServlets();
        addRestSupport();
    }

    /** Adds regular expressions (matched against the path after the context) Solr must not handle. */
    protected List<String> addExclusionPatterns(List<String> exclusionPatterns) {
        return exclusionPatterns;
    }

    /** Hook for the servlets of the application. */
    protected void addServlets() {
    }

    /** Installs the REST servlet module; the application overrides it with its own module. */
    protected void addRestSupport() {
        install(new CvRestServletModule());
    }

    /** The container built by the dispatch filter's init; null before that or when Solr failed to start. */
    @Provides
    CvCoreContainer provideCvCoreContainer(CvSolrDispatchFilter solrFilter) {
        return (CvCoreContainer) solrFilter.getCores();
    }

    @Provides
    CoreContainer provideCoreContainer(CvSolrDispatchFilter solrFilter) {
        return solrFilter.getCores();
    }

    @Provides
    CoreCollections provideCoreCollections() {
        return CoreCollections.getInstance();
    }
}
