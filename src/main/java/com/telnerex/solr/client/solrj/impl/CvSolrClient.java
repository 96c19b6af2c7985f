package com.telnerex.solr.client.solrj.impl;

import com.telnerex.common.util.CommonUtils;

import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * SolrJ HTTP client of this node. The no-argument form points at the node root
 * (CommonUtils.getSolrUrl()), so each call names its core. Thread-safe; with no HttpClient given
 * it owns a pooled one, released by close().
 */
public class CvSolrClient extends HttpSolrClient {

    private static final long serialVersionUID = 1L;

    public CvSolrClient() {
        this(false);
    }

    /** Client of the node root that asks for compressed responses when allowCompression is true. */
    public CvSolrClient(boolean allowCompression) {
        super(new HttpSolrClient.Builder(nodeUrl()).allowCompression(allowCompression));
    }

    /** Client of baseUrl (a node root or one core's URL); a null httpClient means an own one. */
    public CvSolrClient(String baseUrl, HttpClient httpClient) {
        super(new HttpSolrClient.Builder(baseUrl).withHttpClient(httpClient));
    }

    private static String nodeUrl() {
        try {
            return CommonUtils.getSolrUrl();
        } catch (Exception e) {
            throw new IllegalStateException("Solr URL of this node is not available", e);
        }
    }
}
