/*
 * Carries a search result: the hit count, the start offset, the matching documents, the request
 * parameters, an error and facet counts. Facets are built as FacetField objects, each gathering
 * name and count pairs through add, and the list is then stored with setFacetField. numFound and
 * start default to zero and the rest to null.
 */
package com.telnerex.app.bean;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.BeanBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrDocument;

public class CvSearchResp extends BeanBase {

  private static final long serialVersionUID = 1L;
  private long numFound;
  private long start;
  private List<FacetField> facetField;
  private List<SolrDocument> results;
  private Map<String, Object> requestParam;
  private ErrorObj error;

  /**
   * Groups the counts for one facet name; values stays null until add or setValues is called.
   */
  public static class FacetField {
    private String name = null;
    private List<Count> values = null;

    public FacetField(String name) {
      this.name = name;
    }

    /**
     * Creates the list on the first call, so getValues returns null for a facet that never
     * received a value. For example, add("pdf", 12) then add("doc", 3) leaves two entries in that
     * order, and a repeated name becomes a separate entry.
     */
    public void add(String name, long cnt) {
      if (this.values == null) {
        this.values = new ArrayList<Count>();
      }

      this.values.add(new Count(name, cnt));
    }

    public String getName() {
      return this.name;
    }

    public List<Count> getValues() {
      return this.values;
    }

    public void setName(String name2) {
      this.name = name2;
    }

    public void setValues(List<Count> counts) {
      this.values = counts;
    }

    public static class Count {
      private String name = null;
      private long count = 0;

      /**
       * Leaves name null and count zero for the setters to fill.
       */
      public Count() {
      }

      public Count(String name, long cnt) {
        this.name = name;
        this.count = cnt;
      }

      public long getCount() {
        return this.count;
      }

      public String getName() {
        return this.name;
      }

      public void setCount(long cnt) {
        this.count = cnt;
      }

      public void setName(String name2) {
        this.name = name2;
      }
    }
  }

  public ErrorObj getError() {
    return this.error;
  }

  public List<FacetField> getFacetField() {
    return this.facetField;
  }

  public long getNumFound() {
    return this.numFound;
  }

  public Map<String, Object> getRequestParam() {
    return this.requestParam;
  }

  public List<SolrDocument> getResults() {
    return this.results;
  }

  public long getStart() {
    return this.start;
  }

  public void setError(ErrorObj error) {
    this.error = error;
  }

  public void setFacetField(List<FacetField> objs) {
    this.facetField = objs;
  }

  public void setNumFound(long numFound) {
    this.numFound = numFound;
  }

  public void setRequestParam(Map<String, Object> params) {
    this.requestParam = params;
  }

  public void setResults(List<SolrDocument> results) {
    this.results = results;
  }

  public void setStart(long start) {
    this.start = start;
  }
}
