/*
 * Aggregates totals for one type: document and byte counts summed by the add methods, and active
 * and inactive counts raised by one per incr call.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;

public class DSTypeInfo extends BeanBase {

  private static final long serialVersionUID = 1L;
  String type;
  long totalDocs = 0;
  long totalSizeInBytes = 0;
  int active = 0;
  int inactive = 0;

  /**
   * Adds to the running total: starting at 0, addTotalDocs(10) then addTotalDocs(5) gives 15,
   * while setTotalDocs replaces the total instead.
   */
  public void addTotalDocs(long numDocs) {
    this.totalDocs = this.totalDocs + numDocs;
  }

  public void addTotalSize(long sizeInBytes) {
    this.totalSizeInBytes = this.totalSizeInBytes + sizeInBytes;
  }

  public int getActive() {
    return this.active;
  }

  public int getInactive() {
    return this.inactive;
  }

  public long getTotalDocs() {
    return this.totalDocs;
  }

  public long getTotalSizeInBytes() {
    return this.totalSizeInBytes;
  }

  public String getType() {
    return this.type;
  }

  public void incrActive() {
    this.active = this.active + 1;
  }

  public void incrInactive() {
    this.inactive = this.inactive + 1;
  }

  public void setTotalDocs(long numDocs) {
    this.totalDocs = numDocs;
  }

  /**
   * Overwrites the sum that addTotalSize builds.
   */
  public void setTotalSize(long sizeInBytes) {
    this.totalSizeInBytes = sizeInBytes;
  }

  public void setType(String name) {
    this.type = name;
  }
}
