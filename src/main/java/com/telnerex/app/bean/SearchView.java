/*
 * Holds one saved search view: its ids, the data source it belongs to, a name, a view info string,
 * an integer attribute, and added and modified times.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Unknown JSON properties are ignored during deserialization instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchView extends BeanBase {

  private static final long serialVersionUID = 1L;
  /**
   * These int ids default to zero, so an unset id cannot be told apart from a real zero id.
   */
  int searchViewId;
  int customViewId;
  int datasourceId;
  String viewName;
  /**
   * Kept as a plain string; nothing here parses it.
   */
  String viewInfo;
  int attribute;
  Date addedTime;
  /**
   * Set only through setModifiedTime; nothing here updates it when other fields change.
   */
  Date modifiedTime;

  public Date getAddedTime() {
    return this.addedTime;
  }

  public int getAttribute() {
    return this.attribute;
  }

  public int getCustomViewId() {
    return this.customViewId;
  }

  public int getDatasourceId() {
    return this.datasourceId;
  }

  public Date getModifiedTime() {
    return this.modifiedTime;
  }

  public int getSearchViewId() {
    return this.searchViewId;
  }

  public String getViewInfo() {
    return this.viewInfo;
  }

  public String getViewName() {
    return this.viewName;
  }

  public void setAddedTime(Date addedTime) {
    this.addedTime = addedTime;
  }

  public void setAttribute(int attribute) {
    this.attribute = attribute;
  }

  public void setCustomViewId(int customViewId) {
    this.customViewId = customViewId;
  }

  public void setDatasourceId(int datasourceId) {
    this.datasourceId = datasourceId;
  }

  public void setModifiedTime(Date modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setSearchViewId(int searchViewId) {
    this.searchViewId = searchViewId;
  }

  public void setViewInfo(String viewInfo) {
    this.viewInfo = viewInfo;
  }

  public void setViewName(String viewName) {
    this.viewName = viewName;
  }
}
