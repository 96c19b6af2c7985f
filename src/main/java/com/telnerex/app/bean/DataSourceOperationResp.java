/*
 * Returns the outcome of an operation on one data source: its id and name, an error and a list of
 * messages, each set and read directly.
 */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

import java.util.List;

public class DataSourceOperationResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  /**
   * Spelled datasoureName here and in both accessors, so bean property names derived from them use
   * that spelling.
   */
  private String datasoureName;
  private long datasourceId;
  private ErrorObj error;
  private List<String> message;

  public long getDatasourceId() {
    return this.datasourceId;
  }

  public String getDatasoureName() {
    return this.datasoureName;
  }

  public ErrorObj getError() {
    return this.error;
  }

  public List<String> getMessage() {
    return this.message;
  }

  public void setDatasourceId(long datasourceId) {
    this.datasourceId = datasourceId;
  }

  public void setDatasoureName(String datasoureName) {
    this.datasoureName = datasoureName;
  }

  public void setError(ErrorObj error) {
    this.error = error;
  }

  public void setMessage(List<String> message) {
    this.message = message;
  }

}
