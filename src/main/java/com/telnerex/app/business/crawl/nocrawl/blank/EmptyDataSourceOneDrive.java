/*
 * Onedrive-type data source with no crawl job; the same DataSource.Type.onedrive string is used
 * for the subtype in the constructor and for currentDSType.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSource;

public class EmptyDataSourceOneDrive extends NoCrawlBaseDataSource {
    /**
     * Package-private, so code outside this package must use the two-argument constructor.
     */
    EmptyDataSourceOneDrive() {
    }

    public EmptyDataSourceOneDrive(String crawlerType, String collection) {
        super(DataSource.Type.onedrive.toString(), crawlerType, collection);
    }

    @Override
    protected String currentDSType() {
        return DataSource.Type.onedrive.toString();
    }

    @Override
    public String getJobNameKey() {
        // For an id of 7 this yields "onedrive_7".
        return currentDSType() + "_" + this.id;
    }
}
