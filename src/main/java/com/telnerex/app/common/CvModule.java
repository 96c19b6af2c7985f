/*
 * Guice module that binds the business interfaces to their implementations and supplies a fixed
 * history file name as a named String. Any class injecting these interfaces receives the
 * Solr-backed or default classes chosen here.
 */
package com.telnerex.app.common;

import com.telnerex.app.business.datasource.SolrCollectionManager;
import com.telnerex.app.business.datasource.SolrDataSourceHistory;
import com.telnerex.app.business.history.DataSourceHistory;
import com.telnerex.app.business.history.DefaultHistoryRecorder;
import com.telnerex.app.business.history.HistoryRecorder;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.business.interfaces.DataCubeScheduler;
import com.telnerex.app.business.schedular.DefaultSchedular;
import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

public class CvModule extends AbstractModule
{
    @Override
    public void configure()
    {
        // Any String injection point annotated @Named("dshistory-filename") receives this literal
        // file name.
        bind(String.class).annotatedWith(Names.named("dshistory-filename")).toInstance("datasource-history.yml");
        bind(CollectionManager.class).to(SolrCollectionManager.class);
        bind(HistoryRecorder.class).to(DefaultHistoryRecorder.class);

        bind(DataCubeScheduler.class).to(DefaultSchedular.class);
        bind(DataSourceHistory.class).to(SolrDataSourceHistory.class);
    }

}
