/*
 * Holds one core's name and its total document count, set and read through plain accessors with no
 * checks.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;

public class CvCore extends BeanBase {

  private static final long serialVersionUID = 1L;
  private String coreName;
  /**
   * Stays zero until setTotalDocs is called.
   */
  private long totalDocs;

  public String getCoreName() {
    return this.coreName;
  }

  public long getTotalDocs() {
    return this.totalDocs;
  }

  public void setCoreName(String coreName) {
    this.coreName = coreName;
  }

  public void setTotalDocs(long totalDocs) {
    this.totalDocs = totalDocs;
  }
}
