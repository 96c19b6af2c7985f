/*
 * Blank-type data source with no crawl job; the same DataSource.Type.blank string is used for the
 * subtype in the constructor and for currentDSType.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSource;

public class EmptyDataSource extends NoCrawlBaseDataSource {
    /**
     * Package-private, so code outside this package can create one only through the two-argument
     * constructor.
     */
    EmptyDataSource() {
    }

    public EmptyDataSource(String crawlerType, String collection) {
        super(DataSource.Type.blank.toString(), crawlerType, collection);
    }

    @Override
    protected String currentDSType() {
        return DataSource.Type.blank.toString();
    }

    @Override
    public String getJobNameKey() {
        // For an id of 42 this yields "blank_42"; a null id would give "blank_null".
        return currentDSType() + "_" + this.id;
    }
}
