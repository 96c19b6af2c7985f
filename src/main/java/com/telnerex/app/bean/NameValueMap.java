package com.telnerex.app.bean;

/**
 * One key/value entry of the parameter lists in {@link RequestParams}.
 */
public class NameValueMap {

  public String key;
  public String value;

  public NameValueMap() {
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
