/*
 * DIH data source factory for the salesforce type. Through two overrides it names SFJDBCDataSource
 * as the class to create and DataSource.Type.salesforce as the type string.
 */
package com.telnerex.app.business.crawl.dih.salesforce;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.dih.DIHDataSourceFactory;

public class SFDIHDataSourceFactory extends DIHDataSourceFactory {
  private static final long serialVersionUID = 1L;

  public SFDIHDataSourceFactory(CrawlerController cc) {
    super(cc);
  }

  @Override
  protected Class<? extends DataSource> currentDataSourceClass() {
    return SFJDBCDataSource.class;
  }

  @Override
  protected String currentType() {
    return DataSource.Type.salesforce.toString();
  }
}
