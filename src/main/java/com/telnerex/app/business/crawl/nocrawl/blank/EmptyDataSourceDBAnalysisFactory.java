/*
 * Factory that registers the dbanalysis type string with EmptyDataSourceDBAnalysis in the
 * inherited impls table.
 */
package com.telnerex.app.business.crawl.nocrawl.blank;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.nocrawl.NoCrawlBaseDataSourceFactory;

public class EmptyDataSourceDBAnalysisFactory extends NoCrawlBaseDataSourceFactory {
    public EmptyDataSourceDBAnalysisFactory(CrawlerController cc) {
        super(cc);
        // Repeats the registration that the NoCrawlBaseDataSourceFactory constructor has already
        // made, with the same key and class.
        impls.put(currentType(), currentDataSourceClass()); 
    }

    @Override
    protected Class<? extends DataSource> currentDataSourceClass() {
        return EmptyDataSourceDBAnalysis.class;
    }

    @Override
    protected String currentType() {
        return DataSource.Type.dbanalysis.toString();
    }
}
