/*
 * Factory that registers the blank type string with EmptyDataSource in the inherited impls table.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSourceFactory;

public class EmptyDataSourceFactory extends NoCrawlBaseDataSourceFactory {
    public EmptyDataSourceFactory(CrawlerController cc) {
        // Registration happens only in the base constructor; unlike the sibling factories, this
        // one makes no second put.
        super(cc);
    }

    @Override
    protected Class<? extends DataSource> currentDataSourceClass() {
        return EmptyDataSource.class;
    }

    @Override
    protected String currentType() {
        return DataSource.Type.blank.toString();
    }
}
