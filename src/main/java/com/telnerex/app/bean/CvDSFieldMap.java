/*
 * Describes how one source column maps to a destination schema field, with a no-mapping flag, a
 * split string and a modified flag. All of these are set and read without validation.
 */
package com.telnerex.app.bean;

import com.telnerex.common.CvSchemaField;
import com.telnerex.solr.datasource.BeanBase;

public class CvDSFieldMap extends BeanBase {

  private static final long serialVersionUID = 1L;
  private String columnName;
  private CvSchemaField destField;
  /**
   * Read and written only through getSourceFieldName and setSourceFieldName; no accessor carries
   * this field's own name.
   */
  private String destFieldName;
  private boolean isNoMapping;
  /**
   * Stored as given; nothing here splits a value with it.
   */
  private String splitByStr;
  /**
   * Starts false, and only setModified changes it.
   */
  private boolean isModified;

  public String getColumnName() {
    return this.columnName;
  }

  public CvSchemaField getDestField() {
    return this.destField;
  }

  public boolean getIsNoMapping() {
    return this.isNoMapping;
  }

  public String getSourceFieldName() {
    return this.destFieldName;
  }

  public String getSplitByStr() {
    return this.splitByStr;
  }

  public boolean isModified() {
    return this.isModified;
  }

  public void setColumnName(String columnName) {
    this.columnName = columnName;
  }

  public void setDestField(CvSchemaField destField) {
    this.destField = destField;
  }

  public void setIsNoMapping(boolean isNoMapping) {
    this.isNoMapping = isNoMapping;
  }

  public void setModified(boolean modified) {
    this.isModified = modified;
  }

  public void setSourceFieldName(String sourceFieldName) {
    this.destFieldName = sourceFieldName;
  }

  public void setSplitByStr(String splitByStr) {
    this.splitByStr = splitByStr;
  }
}
