package com.telnerex.solr.servlet;

import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;

import java.nio.file.Path;
import java.util.Properties;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.servlet.SolrDispatchFilter;

/**
 * Solr's dispatch filter, registered inside Guice by CvSolrServletModule. Its core container is
 * a CvCoreContainer, published to CoreCollections; cores load asynchronously after init returns.
 */
public class CvSolrDispatchFilter extends SolrDispatchFilter {

    @Override
    protected CoreContainer createCoreContainer(Path solrHome, Properties extraProperties) {
        CvCoreContainer cores = new CvCoreContainer(loadNodeConfig(solrHome, extraProperties), true);
        cores.load();
        CoreCollections.setCoreContainer(cores);
        return cores;
    }
}
