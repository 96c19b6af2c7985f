/*
 * Wraps a schedule, a message and an error object as one response, with no link kept between the
 * three.
 */
package com.telnerex.app.bean;

import com.telnerex.app.business.schedular.Schedule;
import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

public class DataSourceSchedulerResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  private Schedule schedule;
  private String message;
  private ErrorObj errorObj;

  public ErrorObj getErrorObj() {
    return this.errorObj;
  }

  public String getMessage() {
    return this.message;
  }

  public Schedule getSchedule() {
    return this.schedule;
  }

  /**
   * Named getErrorObj and setErrorObj here, not getError and setError as in the other response
   * beans.
   */
  public void setErrorObj(ErrorObj error) {
    this.errorObj = error;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setSchedule(Schedule schedule) {
    this.schedule = schedule;
  }
}
