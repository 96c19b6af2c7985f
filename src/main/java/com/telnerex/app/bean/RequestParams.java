/*
 * Carries two separate lists of name and value entries, one for Solr parameters and one for crawl
 * parameters.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;

import java.util.List;

public class RequestParams extends BeanBase {

  private static final long serialVersionUID = 1L;
  private List<NameValueMap> solrParamList;
  private List<NameValueMap> crawlParamList;

  public List<NameValueMap> getCrawlParamList() {
    return this.crawlParamList;
  }

  public List<NameValueMap> getSolrParamList() {
    return this.solrParamList;
  }

  /**
   * Replaces only the crawl list; the Solr list is set separately.
   */
  public void setCrawlParamList(List<NameValueMap> paramList) {
    this.crawlParamList = paramList;
  }

  public void setSolrParamList(List<NameValueMap> paramList) {
    this.solrParamList = paramList;
  }
}
