/*
 * Pairs a SolrJ UpdateResponse with an error object; both are null until set.
 */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

import org.apache.solr.client.solrj.response.UpdateResponse;

public class PostOperationResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  private UpdateResponse resp;
  private ErrorObj errorObj;

  public ErrorObj getErrorObj() {
    return this.errorObj;
  }

  public UpdateResponse getResp() {
    return this.resp;
  }

  public void setErrorObj(ErrorObj errorObj) {
    this.errorObj = errorObj;
  }

  /**
   * Stores the response object as given; nothing here inspects its status.
   */
  public void setResp(UpdateResponse resp) {
    this.resp = resp;
  }

}
