package com.telnerex.solr.util;

import com.telnerex.common.util.CommonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Field access on SolrInputDocuments and deletes on the cores of this node.
 */
public class CvSolrUtil {

    private static final Logger log = LoggerFactory.getLogger(CvSolrUtil.class);

    private static final int DELETE_PAGE_SIZE = 1000;

    /**
     * The first value of the field as a string, or null when the field is absent or has no value.
     */
    public static String getFieldValue(SolrInputDocument doc, String fieldName) {
        Object value = doc.getFieldValue(fieldName);
        return value == null ? null : value.toString();
    }

    /**
     * All values of the field as strings, or null when the field is absent.
     */
    public static List<String> getFieldValues(SolrInputDocument doc, String fieldName) {
        Collection<Object> values = doc.getFieldValues(fieldName);
        if (values == null) {
            return null;
        }
        List<String> result = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value != null) {
                result.add(value.toString());
            }
        }
        return result;
    }

    /**
     * Deletes the documents of the core that match the query: pages through the matches with a
     * cursor sorted on the unique key and deletes each page by id, then commits when asked.
     */
    public static void deleteDocsByQuery(String coreName, String query, String uniqueKey, boolean commit)
            throws SolrServerException, IOException {
        try (HttpSolrClient client = new HttpSolrClient.Builder(CommonUtils.getSolrUrl()).build()) {
            SolrQuery solrQuery = new SolrQuery(query);
            solrQuery.setFields(uniqueKey);
            solrQuery.setRows(DELETE_PAGE_SIZE);
            solrQuery.setSort(SolrQuery.SortClause.asc(uniqueKey));
            String cursorMark = CursorMarkParams.CURSOR_MARK_START;
            long deleted = 0;
            while (true) {
                solrQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
                QueryResponse response = client.query(coreName, solrQuery);
                List<String> ids = new ArrayList<>();
                for (SolrDocument doc : response.getResults()) {
                    Object id = doc.getFirstValue(uniqueKey);
                    if (id != null) {
                        ids.add(id.toString());
                    }
                }
                if (!ids.isEmpty()) {
                    client.deleteById(coreName, ids);
                    deleted += ids.size();
                }
                String nextCursorMark = response.getNextCursorMark();
                if (cursorMark.equals(nextCursorMark)) {
                    break;
                }
                cursorMark = nextCursorMark;
            }
            if (commit) {
                client.commit(coreName);
            }
            log.debug("Deleted {} documents of core {} matching {}", deleted, coreName, query);
        }
    }
}
