/*
 * Carries a list of cores and an error object back as one response; both stay null until their
 * setters run.
 */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

import java.util.List;

public class CvGetCoreResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  private List<CvCore> cores;
  private ErrorObj error;

  public List<CvCore> getCores() {
    return this.cores;
  }

  public ErrorObj getError() {
    return this.error;
  }

  /**
   * Keeps the caller's list reference.
   */
  public void setCores(List<CvCore> cores) {
    this.cores = cores;
  }

  public void setError(ErrorObj error) {
    this.error = error;
  }
}
