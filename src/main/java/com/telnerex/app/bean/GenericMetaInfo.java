/*
 * Holds connection details and metadata for a generic data source, with nested holders for tables,
 * a query, column types and output rows. All fields are public and the nested classes have no
 * accessors, so callers fill them directly. The lists in SchemaInfo, QueryInfo, TableInfo and
 * OutputInfo stay null until that holder's init is called.
 */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericMetaInfo extends BeanBase {

  private static final long serialVersionUID = 1L;
  public String username;
  public String password;
  public String companyName;
  public String url;
  public String driver;
  public HashMap<String, String> additionalInfos;
  public String type;
  public Boolean isFlatQuery;
  public SchemaInfo schemaInfo;
  public QueryInfo queryInfo;
  public List<NameValueMap> nameValueMaps;
  public ErrorObj error;
  public List<List<NameValueMap>> dynamicInfo;

  public static class ColumnsMetaInfo {
    public String columnName;
    public String dataType;
  }

  public static class NameValueMap {
    public String name;
    public String value;
    public ArrayList<String> values;
  }

  public static class OutputInfo {
    public int rowsCnt;
    public List<List<Object>> rows;

    public void init() {
      this.rowsCnt = 0;
      this.rows = new ArrayList<List<Object>>();
    }
  }

  public static class QueryInfo {
    public String query;
    public ArrayList<ColumnsMetaInfo> columnNames;
    public OutputInfo outputInfos;

    /**
     * Creates a new OutputInfo without calling its init, so its rows list stays null and rowsCnt
     * zero until outputInfos.init() runs.
     */
    public void init() {
      this.columnNames = new ArrayList<ColumnsMetaInfo>();
      this.outputInfos = new OutputInfo();
    }
  }

  public static class SchemaInfo {
    public List<TableInfo> tablesInfo;

    public void init() {
      this.tablesInfo = new ArrayList<TableInfo>();
    }
  }

  public static class TableInfo {
    public String tableName;
    public List<ColumnsMetaInfo> columnNames;
    public List<String> primaryKey;
    public OutputInfo outputInfos;
    public boolean isIncremental;

    /**
     * Leaves tableName unset and isIncremental false.
     */
    public void init() {
      this.columnNames = new ArrayList<GenericMetaInfo.ColumnsMetaInfo>();
      this.outputInfos = new OutputInfo();
      this.primaryKey = new ArrayList<String>();
    }
  }
}
