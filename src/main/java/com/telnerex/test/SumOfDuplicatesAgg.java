/*
 * Pages through a Solr JSON terms facet over conv_sort and adds up the count and sum that each
 * page reports under filterAllBuckets; main logs the totals, with the sum shown as MB. The query
 * is sent to one core, with eight cores listed as shards. getDuplicates moves the offset in steps
 * of 50000 and calls queryAndParseForDuplicates for each page, adding that page's count and sum
 * into one FilteredAllBucket. Each page copies the fixed parameters and adds a json.facet built
 * from JSON_FACET with that page's limit and offset.
 */
package com.telnerex.test;

import com.telnerex.common.util.CommonUtils;

import java.lang.invoke.MethodHandles;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumOfDuplicatesAgg {

    /**
     * Accumulator for either one page's or the running count and szkbround1 sum; as an inner class
     * it is created through an enclosing SumOfDuplicatesAgg instance.
     */
    class FilteredAllBucket {
        public int    countAcc = 0;
        public double sumAcc   = 0D;
    }

    private static final Logger log                  = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private final static String SOLR_HOST_NAME       = "search-node.example";
    private final static String SOLR_PORT            = "20000";
    private final static String SOLR_CONTEXT         = "solr";
    private final static String SOLR_SHARD           = SOLR_HOST_NAME + ":" + SOLR_PORT + "/" + SOLR_CONTEXT;
    private final static String BASE_SOLR_URL        = CommonUtils.SOLR_URL_SCHEME + SOLR_SHARD;
    private final static String COLLECTION           = "cvcorefla0";
    private final static String DATATYPE_FQ          = "(datatype:1)";
    /**
     * Comma-separated core list passed as the shards parameter, so the query fans out to all eight
     * cores.
     */
    private final static String SHARDS               = "search-node.example:20000/solr/cvcorefla0,search-node.example:20000/solr/cvcorefla1,search-node.example:20000/solr/cvcorefla2,search-node.example:20000/solr/cvcorefla3,search-node.example:20000/solr/cvcorefla4,search-node.example:20000/solr/cvcorefla5,search-node.example:20000/solr/cvcorefla6,search-node.example:20000/solr/cvcorefla7,";

    /**
     * limit and offset are filled per page; mincount 2 keeps only conv_sort terms occurring at
     * least twice, sort orders them by their sum of szkbround1, and the top-level sum and avg
     * cover the whole matched set.
     */
    private final static String JSON_FACET           = "{'Facet1':{'type':'terms','field':'conv_sort','limit':%d,'offset':%d,'mincount':2,'filterAllBuckets':true,'buckets':false,'sort':'sum desc','facet':{'sum':'sum(szkbround1)'}},'sum':'sum(szkbround1)','avg':'avg(szkbround1)'}";

    public static void main(String[] args) throws Exception {
        SumOfDuplicatesAgg agg = new SumOfDuplicatesAgg();

        FilteredAllBucket filteredAllBucket = agg.getDuplicates();
        // The sum is divided by 1024 twice, so 3145728 logs as 3.00MB.
        log.info(String.format("Size of Duplicate Files: %.2fMB", filteredAllBucket.sumAcc / 1024d / 1024d));
        log.info(String.format("Number of Duplicate Files: %d", filteredAllBucket.countAcc));
    }

    private FilteredAllBucket getDuplicates() throws Exception {
        FilteredAllBucket filteredAllBucket = new FilteredAllBucket();
        ModifiableSolrParams fixedParams = new ModifiableSolrParams();
        fixedParams.add("defType", "edismax");
        fixedParams.add("timeAllowed", "600000");
        fixedParams.add("start", "0");
        // rows 0 returns no documents; only the facet section of the response is used.
        fixedParams.add("rows", "0");
        fixedParams.add("q", "*:*");
        fixedParams.add("fq", DATATYPE_FQ);
        fixedParams.add("shards", SHARDS);

        HttpSolrClient client = null;

        try {
            client = new HttpSolrClient.Builder(BASE_SOLR_URL).build();

            int facet_max_limit = 50000;
            Long facet_offset = 0L;
            int loop = 1;

            // Ends only when a page yields no filterAllBuckets data or the offset stops being
            // positive.
            while (true) {

                FilteredAllBucket _filteredAllBucket =
                    queryAndParseForDuplicates(client, fixedParams, facet_max_limit, facet_offset, loop++);
                if (_filteredAllBucket == null) {
                    break;
                }
                filteredAllBucket.countAcc += _filteredAllBucket.countAcc;
                filteredAllBucket.sumAcc += _filteredAllBucket.sumAcc;

                facet_offset += facet_max_limit;
                // Guards against the Long offset wrapping to zero or below.
                if (facet_offset <= 0) {
                    break;
                }
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }

        return filteredAllBucket;
    }

    @SuppressWarnings("unchecked")
    private FilteredAllBucket queryAndParseForDuplicates(SolrClient client, SolrParams queryParams, int facet_limit, long facet_offset, int loop) throws Exception {
        FilteredAllBucket filteredAllBucket = null;

        // A fresh params object per page keeps json.facet values from piling up on the shared
        // fixedParams.
        ModifiableSolrParams params = new ModifiableSolrParams(queryParams);
        params.add("json.facet", String.format(JSON_FACET, facet_limit, facet_offset));
        log.info("Query Param: " + params);

        QueryResponse response = client.query(COLLECTION, params);
        if (response != null) {
            // Walks facets, then Facet1, then filterAllBuckets; a missing level leaves the result
            // null, which ends the paging loop.
            SimpleOrderedMap<Object> map = (SimpleOrderedMap<Object>) response.getResponse().get("facets");
            if (map != null) {
                map = (SimpleOrderedMap<Object>) map.get("Facet1");
                if (map != null) {
                    map = (SimpleOrderedMap<Object>) map.get("filterAllBuckets");
                    if (map != null) {
                        filteredAllBucket = new FilteredAllBucket();

                        Object obj = map.get("count");
                        // Only an Integer count and a Double sum are added; values of any other
                        // type count as 0.
                        if (obj instanceof Integer) {
                            filteredAllBucket.countAcc += (Integer) obj;
                        }

                        obj = map.get("sum");
                        if (obj instanceof Double) {
                            filteredAllBucket.sumAcc += (Double) obj;
                        }
                    }
                }
            }
        }

        if (filteredAllBucket != null) {
            log.info(String.format("%d. Size of Duplicate Files: %.2fMB", loop, filteredAllBucket.sumAcc / 1024d / 1024d));
            log.info(String.format("%d. Number of Duplicate Files: %d", loop, filteredAllBucket.countAcc));
        }

        return filteredAllBucket;
    }

}
