/*
 * No-crawl controller for the sharepoint data source type; it wires an
 * EmptyDataSourceSharePointFactory to itself and adds no validation of its own.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseCrawlerController;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;

import java.util.Map;

public class EmptyCrawlerControllerSharePoint extends NoCrawlBaseCrawlerController {
    @Inject
    public EmptyCrawlerControllerSharePoint(final CvCoreContainer cores, final CollectionManager cm) {
        super(cores, cm);
    }

    @Override
    protected DataSourceFactory createDataSourceFactory() {
        // Called from the base constructor; the factory registers sharepoint with
        // EmptyDataSourceSharePoint.
        return new EmptyDataSourceSharePointFactory(this);
    }

    /**
     * An empty body reads neither argument, so any core name and input map pass and Validate
     * yields no errors.
     */
    @Override
    public void SubClassValidate(String coreName, Map<String, Object> inputCollection) throws Exception {
    }
}
