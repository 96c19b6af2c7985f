/*
 * Factory that registers the onedrive type string with EmptyDataSourceOneDrive in the inherited
 * impls table.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSourceFactory;

public class EmptyDataSourceOneDriveFactory extends NoCrawlBaseDataSourceFactory {
    public EmptyDataSourceOneDriveFactory(CrawlerController cc) {
        super(cc);
        // Repeats the registration that the NoCrawlBaseDataSourceFactory constructor has already
        // made, with the same key and class.
        impls.put(currentType(), currentDataSourceClass()); 
    }

    @Override
    protected Class<? extends DataSource> currentDataSourceClass() {
        return EmptyDataSourceOneDrive.class;
    }

    @Override
    protected String currentType() {
        return DataSource.Type.onedrive.toString();
    }
}
