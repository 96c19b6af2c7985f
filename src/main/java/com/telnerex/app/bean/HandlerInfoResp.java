/*
 * Carries a data source id, a core name and a map from request handler type to a list of strings,
 * each read and written through plain accessors.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;

import java.util.HashMap;
import java.util.List;

public class HandlerInfoResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  long datasourceId;
  String coreName;
  HashMap<String, List<String>> requestHandlerTypeMap;

  public String getCoreName() {
    return this.coreName;
  }

  public long getDatasourceId() {
    return this.datasourceId;
  }

  public HashMap<String, List<String>> getRequestHandlerTypeMap() {
    return this.requestHandlerTypeMap;
  }

  public void setCoreName(String coreName) {
    this.coreName = coreName;
  }

  public void setDatasourceId(long datasourceId) {
    this.datasourceId = datasourceId;
  }

  /**
   * Stores the given map itself, so later changes the caller makes to it show in this object.
   */
  public void setRequestHandlerTypeMap(HashMap<String, List<String>> requestHandlerTypeMap) {
    this.requestHandlerTypeMap = requestHandlerTypeMap;
  }

}
