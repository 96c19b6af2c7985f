/*
 * Runs a Solr query against a named core, taking its parameters from a request map, and packs the
 * result into a CvSearchResp. The caller supplies "corename" and, as a JSON string of string
 * values, "queryparams". Defaults are filled in for q, rows and start, and every parameter is
 * passed to Solr unchanged. Facet counts, the echoed request parameters and the matching documents
 * are copied into the response. Failures become an ErrorObj with a numeric code and are never
 * thrown.
 */
package com.telnerex.app.business.search;

import com.telnerex.app.bean.CvSearchResp;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvSearch {

    public static enum WT {
        // return type
        JSON, XML;

        /**
         * Matching ignores case; "xml" gives XML, an unknown value such as "csv" gives JSON, and a
         * null gives JSON because the exception is swallowed.
         */
        public static WT GetEnum(String type) {
            WT reqType = WT.JSON;
            try {
                reqType = WT.valueOf(type.toUpperCase(Locale.ROOT));
            } catch (Exception ex) {
                // unknown types fall back to JSON
            }
            return reqType;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(CvSearch.class);

    /**
     * Per-instance state: it keeps the last "wt" seen, so getEnum is only meaningful after
     * PerformSearch, and a call without "wt" leaves the earlier value in place.
     */
    private WT                  returnType = WT.JSON;

    public WT getEnum() {
        return this.returnType;
    }

    public Object PerformSearch(Map<?, ?> inputCollection) {
        CvSearchResp resp = new CvSearchResp();
        try {
            // Code 4 is for a missing or empty request map and code 3 for a blank core name; both
            // return before any Solr call.
            if (inputCollection == null || inputCollection.isEmpty()) {
                resp.setError(new ErrorObj(4, "Input request core name is empty"));
                return resp;
            }

            // A non-String value throws a ClassCastException, which the outer catch turns into
            // error code 1.
            String coreName = (String) inputCollection.get("corename");

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(coreName)) {
                resp.setError(new ErrorObj(3, "Input request core name is empty and no default core name found"));
                return resp;
            }

            Object jsonObj = (Object) inputCollection.get("queryparams");

            // convert json value to key-value pair
            Map<String, String> map = new HashMap<String, String>();
            if (jsonObj != null) {
                // use Gson to convert json to map
                map = new Gson().fromJson((String) jsonObj, new TypeToken<Map<String, String>>() {}.getType());
            }

            // A blank q becomes match-all, so an empty queryparams still returns the first 10
            // documents.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(map.get("q"))) {
                map.put("q", "*:*");
            }

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(map.get("rows"))) {
                map.put("rows", "10");
            }

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(map.get("start"))) {
                map.put("start", "0");
            }

            // The defaults above always put entries in the map, so this check always passes.
            if (!map.isEmpty()) {
                if (!CvSolrCommonUtils.StringNullOrWhiteSpace(map.get("wt"))) {
                    this.returnType = WT.GetEnum(map.get("wt").toString());
                }
            }

            CvSolrClient solrClient = new CvSolrClient();

            ModifiableSolrParams params = new ModifiableSolrParams();
            // Every entry, "wt" included, is sent to Solr as a single-valued parameter.
            for (Map.Entry<String, String> e : map.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                params.set(key, value);
            }

            QueryResponse response;
            SolrDocumentList results;
            try {
                response = solrClient.query(coreName, params);
                results = response.getResults();
            } finally {
                // The client is closed right after the query; the response is already held in
                // memory and is read afterwards.
                solrClient.close();
            }

            List<CvSearchResp.FacetField> facetFieldList = new ArrayList<CvSearchResp.FacetField>();

            FacetField ff;
            CvSearchResp.FacetField field = null;

            if (response.getFacetFields() != null && response.getFacetFields().size() > 0) {
                for (int i = 0; i < response.getFacetFields().size(); i++) {
                    ff = response.getFacetFields().get(i);
                    field = new CvSearchResp.FacetField(ff.getName());

                    if (ff.getValues() != null && ff.getValues().size() > 0) {
                        for (int j = 0; j < ff.getValues().size(); j++) {
                            // Each facet value keeps its count and its Solr order.
                            field.add((String) ff.getValues().get(j).getName(), ff.getValues().get(j).getCount());
                        }
                    }

                    facetFieldList.add(field);
                }
            }

            // get parameter and send it to response
            NamedList<?> list = response.getResponseHeader();
            Object paramsObj = list.get("params");

            Map<String, Object> requestParams = new HashMap<String, Object>();
            // this is a simple map
            if (paramsObj != null && paramsObj instanceof SimpleOrderedMap) {
                SimpleOrderedMap<?> paramsMap = (SimpleOrderedMap<?>) paramsObj;
                int totalElement = paramsMap.size();
                for (int i = 0; i < totalElement; i++) {
                    String key = paramsMap.getName(i);
                    Object value = paramsMap.getVal(i);
                    requestParams.put(key, value);
                }

                resp.setRequestParam(requestParams);
            }

            resp.setFacetField(facetFieldList);
            // numFound is the total number of matches, while results holds at most rows documents
            // starting at start.
            resp.setNumFound(results.getNumFound());
            resp.setStart(results.getStart());
            resp.setResults(results);
            List<SolrDocument> docList = new ArrayList<SolrDocument>();
            for (int i = 0; i < results.size(); ++i) {
                docList.add(results.get(i));
            }
        } catch (Exception e) {
            // Set error data
            resp.setError(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
            // Any failure after the input checks, such as bad JSON or an unreachable core, gives
            // error code 1 with the message and leaves the fields set so far in place.
            log.warn(StackTraceUtil.getCompleteErrorDetail(e));
        }

        return resp;
    }
}
