/*
 * JDBC data source fixed to the salesforce type. The public constructor passes that type to the
 * base, and currentDSType reports the same string.
 */
package com.telnerex.app.business.crawl.dih.salesforce;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.dih.JDBCDataSource;

public class SFJDBCDataSource extends JDBCDataSource {

  private static final long serialVersionUID = 1L;

  /**
   * Package-private no-argument constructor that sets nothing beyond the base defaults.
   */
  SFJDBCDataSource() {

  }

  public SFJDBCDataSource(String crawlerType, String collection) {
    super(DataSource.Type.salesforce.toString(), crawlerType, collection);
  }

  @Override
  protected String currentDSType() {
    return DataSource.Type.salesforce.toString();
  }
 
}
