/*
 * Holds one analytics job's id, its data source id, its name, the time it was added and a status
 * string.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Unknown JSON properties are dropped during deserialization instead of causing it to fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MathAnalyticsJobView extends BeanBase {

  int jobId;
  int datasourceId;
  String jobName;
  Date addedTime;
  String jobStatus;

  public java.util.Date getAddedTime() {
    return this.addedTime;
  }

  /**
   * The bean property is named dataSourceId, with a capital S, although the field is datasourceId.
   */
  public int getDataSourceId() {
    return this.datasourceId;
  }

  public int getJobId() {
    return this.jobId;
  }

  public String getJobName() {
    return this.jobName;
  }

  public String getJobStatus() {
    return this.jobStatus;
  }

  public void setAddedTime(java.util.Date addedTime) {
    this.addedTime = addedTime;
  }

  public void setDataSourceId(int datasourceId) {
    this.datasourceId = datasourceId;
  }

  public void setJobId(int jobId) {
    this.jobId = jobId;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public void setJobStatus(String jobStatus) {
    this.jobStatus = jobStatus;
  }
}
