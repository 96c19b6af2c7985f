/*
 * Abstract base for data sources that have no crawl job; each subclass supplies its type string
 * through currentDSType and builds its own job name key.
 */
package com.telnerex.app.business.crawl.nocrawl;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class NoCrawlBaseDataSource extends DataSource {

    private static final long serialVersionUID = 1L;
    
    /**
     * Builds a one-element list holding only Type.nas and tests membership, so nas returns true
     * and every other value, null included, returns false.
     */
    public static boolean IsTypeOfNoCrawl(DataSource.Type type) {
        ArrayList<DataSource.Type> jdbcType = new ArrayList<DataSource.Type>(Arrays.asList(DataSource.Type.nas));
        return jdbcType.contains(type);
    }

    protected NoCrawlBaseDataSource() {
    }

    protected NoCrawlBaseDataSource(String subDSType, String crawlerType, String collection) {
        super(subDSType, crawlerType, collection);
    }

    protected abstract String currentDSType();
    
    @Override
    public abstract String getJobNameKey();   
}
