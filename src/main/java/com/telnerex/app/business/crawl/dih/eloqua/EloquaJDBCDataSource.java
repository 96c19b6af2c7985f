/*
 * JDBC data source fixed to the eloqua type. The public constructor passes that type to the base,
 * and currentDSType reports the same string.
 */
package com.telnerex.app.business.crawl.dih.eloqua;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.dih.JDBCDataSource;

public class EloquaJDBCDataSource extends JDBCDataSource {

  private static final long serialVersionUID = 1L;

  /**
   * Package-private no-argument constructor that sets nothing beyond the base defaults.
   */
  EloquaJDBCDataSource() {

  }

  public EloquaJDBCDataSource(String crawlerType, String collection) {
    super(DataSource.Type.eloqua.toString(), crawlerType, collection);
  }

  @Override
  protected String currentDSType() {
    return DataSource.Type.eloqua.toString();
  }
  
}
