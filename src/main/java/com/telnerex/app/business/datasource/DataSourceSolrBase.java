/*
 * Keeps a static Solr access layer for the datasource collection: every read, write, delete and
 * commit goes through one lazily created client from getCVSolrClient and targets collectionName.
 * Most methods catch their own exceptions, log them, and signal failure by returning null or false
 * rather than throwing. Three in-memory counters hand out collection, datasource and default ids.
 * getAtomicIds seeds them from a counter document whose contentid is commonContentId, or from
 * field maxima when that document is absent. getNextId then writes each new value back into that
 * document through idAtomicUpdater, and writes are not committed here, so callers run softCommit
 * or commitWithIn afterwards.
 */
package com.telnerex.app.business.datasource;

import com.telnerex.solr.client.solrj.impl.CvSolrClient;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Consumes responsibilities of datasource management without any dependencies
 * on the actual code
 * Any more functionality cuts with actual crawler code should be avoided here
 *
 */
public class DataSourceSolrBase {
    private static Logger log = LoggerFactory.getLogger(DataSourceSolrBase.class);
    /**
     * Counters start at 0 and stay there until getAtomicIds loads stored values; they are shared
     * by every caller in the JVM, and getNextId is the only method here that increments them.
     */
    private static AtomicLong defaultNextId = new AtomicLong(0L);
    private static AtomicLong collectionNextId = new AtomicLong(0L);
    private static AtomicLong datasourceNextId = new AtomicLong(0L);
    /**
     * Read only when getCVSolrClient first creates its client, so it must be set, together with
     * embeddedSolrClient, before the first Solr call; changing it after the client is cached has
     * no effect.
     */
    public static boolean upgradeMode = false;

    /**
     * Cached client shared by all methods; it stays null until a getCVSolrClient call obtains a
     * client.
     */
    private static SolrClient solrClient = null;

    public static SolrClient embeddedSolrClient = null; //to be initialized only in upgrade setup.
    public static String collectionName = "datasourceinfo";
    public static String commonContentId = "atomicNextIdCounter";

    /**
     * Sends all documents in one add call without committing; returns false instead of throwing
     * when the client or the request fails, since every exception is caught here.
     */
    public static Boolean bulkUpdate(List<SolrInputDocument> docs) throws Exception {
        Boolean isUpdateSuccess = true;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            solrClient.add(collectionName, docs);
        } catch (Exception e) {
            isUpdateSuccess = false;
            log.error("Exception during solr bulkUpdate : ", e);
        }

        return isUpdateSuccess;
    }

    /**
     * Sends a soft commit update request (carrying commitWithin=500) to the collection. Any error is only
     * logged.
     */
    public static void commitWithIn() throws Exception {
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            ModifiableSolrParams params = new ModifiableSolrParams();
            params.set("commitWithin", 500);
            UpdateRequest request = new UpdateRequest();
            request.setParams(params);
            // The flags are waitFlush=false, waitSearcher=false and softCommit=true, so the call
            // returns without waiting for a new searcher.
            request.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false, true);
            request.process(solrClient, collectionName);
        } catch (Exception e) {
            log.error("Exception during solr commit : ", e);
        }
    }

    /**
     * Seeds the three counters once Solr is reachable. When the counter document exists, each of
     * its defaultId, collectionId and datasourceId fields that is present overwrites the matching
     * counter. Otherwise it asks Solr for statistics over all documents, takes the maximum
     * collectionId and datasourceId, and stores each both in its counter and, through
     * idAtomicUpdater, in the counter document; defaultId is not touched on that path. Errors are
     * logged, not thrown.
     */
    public static void getAtomicIds() {
        try {
            String query = String.format("%s:%s", "contentid", commonContentId);
            String fl = String.format("%s,%s,%s",
                    "defaultId", "collectionId", "datasourceId");
            SolrQuery qry = new SolrQuery();
            qry.set("q", query);
            qry.set("fl", fl);
            log.info("getAtomicIds query before =" + query + " fl =" + fl);
            SolrDocumentList resultSet = DataSourceSolrBase.select(qry);
            if (resultSet != null && resultSet.getNumFound() > 0) {
                log.info("Populating nextId info from atomicNextIdCounter document.");
                SolrDocument doc = resultSet.get(0);
                if (doc.containsKey("defaultId")) {
                    defaultNextId.set(Long.parseLong(doc.getFieldValue("defaultId").toString()));
                }
                if (doc.containsKey("collectionId")) {
                    collectionNextId.set(Long.parseLong(doc.getFieldValue("collectionId").toString()));
                }
                if (doc.containsKey("datasourceId")) {
                    datasourceNextId.set(Long.parseLong(doc.getFieldValue("datasourceId").toString()));
                }
            } else {
                //Considerations for pushed documents. need to insert current max of each type.
                query = "*:*";
                qry = new SolrQuery();
                qry.set("q", query);
                qry.setGetFieldStatistics(true);
                qry.addGetFieldStatistics("collectionId", "datasourceId");
                Map<String, FieldStatsInfo> resultSetStats = getStats(qry);
                log.info("Populating nextId info from pushed documents.");
                // A count of 0 means no document carries the field, so that counter keeps its
                // current value and nothing is written.
                if (Integer.parseInt(resultSetStats.get("collectionId").getCount().toString()) > 0) {
                    // The maximum is reported as a floating-point value, so it is parsed as a
                    // double and truncated; a maximum of 42.0 gives 42, and the next getNextId for
                    // collections returns 43.
                    long cidVal = (long)Double.parseDouble(resultSetStats.get("collectionId").getMax().toString());
                    log.info("COLLECTION_ID max from pushed docs ={}", cidVal);
                    collectionNextId.set(cidVal);
                    DataSourceSolrBase.idAtomicUpdater("collectionId", collectionNextId.longValue());
                }
                if (Integer.parseInt(resultSetStats.get("datasourceId").getCount().toString()) > 0) {
                    long dsidVal = (long)Double.parseDouble(resultSetStats.get("datasourceId").getMax().toString());
                    datasourceNextId.set(dsidVal);
                    log.info("DATASOURCE_ID max from pushed docs= {}", dsidVal);
                    DataSourceSolrBase.idAtomicUpdater("datasourceId", datasourceNextId.longValue());
                }
            }
            log.info("counters from get atomic ID collection id ={} , datasourceId ={} ", collectionNextId, datasourceNextId);
        } catch (Exception e) {
            log.error("Exception during getAtomicIds : ", e);
        }
    }

    /**
     * Creates the client on first use and reuses it afterwards. In upgrade mode it takes
     * embeddedSolrClient as it stands; otherwise it constructs a CvSolrClient, and if that throws
     * the field stays null and the next call tries again. Callers then fail on the null client
     * inside their own try blocks and report failure through their return value.
     */
    private static SolrClient getCVSolrClient() {
        if (solrClient == null) {
            if (DataSourceSolrBase.upgradeMode) {
                solrClient = DataSourceSolrBase.embeddedSolrClient;
            } else {
                try {
                    solrClient = new CvSolrClient();
                } catch (Exception e) {
                    log.error("Exception during get client: ", e);
                }
            }
        }
        return solrClient;
    }

    /**
     * Returns the first hit of the query, or null when nothing matches or the query fails.
     */
    public static SolrDocument getFirstDocument(SolrQuery query) throws Exception {
        SolrDocument doc = null;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            QueryResponse response = solrClient.query(collectionName, query);
            if (response.getResults().size() > 0) {
                doc = response.getResults().get(0);
            }
        } catch (Exception e) {
            log.error("Exception during solr select : ", e);
        }

        return doc;
    }

    /**
     * Synchronized so that bumping a counter and writing it to the counter document happen for one
     * caller at a time. The counter is incremented first, then the new value is stored with a
     * "set" update; for example collectionNextId at 7 yields 8 and the document's collectionId
     * becomes 8. Any type other than COLLECTION or DATASOURCE uses the default counter. A failed
     * write is only logged inside idAtomicUpdater, so the id is still returned.
     */
    public static synchronized long getNextId(SolrConstants.GETNEXTID_TYPE type) {

        Long nextId;
        if (type == SolrConstants.GETNEXTID_TYPE.COLLECTION) {
            nextId = collectionNextId.incrementAndGet();
            idAtomicUpdater("collectionId", nextId);
        } else if (type == SolrConstants.GETNEXTID_TYPE.DATASOURCE) {
            nextId = datasourceNextId.incrementAndGet();
            idAtomicUpdater("datasourceId", nextId);
        } else {
            nextId = defaultNextId.incrementAndGet();
            idAtomicUpdater("defaultId", nextId);
        }

        log.debug("NextId generated for Type " + type + " is " + nextId);
        return nextId;
    }

    /**
     * Returns the per-field statistics of the query keyed by field name, or null on failure.
     */
    public static Map<String, FieldStatsInfo> getStats(SolrQuery query) throws IOException {
        Map<String, FieldStatsInfo> list = null;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            QueryResponse response = solrClient.query(collectionName, query);
            list = response.getFieldStatsInfo();
        } catch (Exception e) {
            log.error("Exception during solr select : ", e);
        }
        return list;
    }

    /**
     * Writes one field of the counter document, identified by contentid = commonContentId. A
     * positive value is passed to DataSourceSolrQuery.atomicUpdateJSONGenerator with the operation
     * "set"; zero or a negative value becomes an "inc" by 1 instead. Returns false if building or
     * sending the update fails.
     */
    private static Boolean idAtomicUpdater(String type, Long val) {
        SolrInputDocument sdoc = new SolrInputDocument();
        String function = "idAtomicUpdater";
        boolean retValue;

        try {
            if (val > 0) {//Use set during initiailization or for pushed documents
                sdoc.addField(type, DataSourceSolrQuery.atomicUpdateJSONGenerator("set", val));
            } else {
                sdoc.addField(type, DataSourceSolrQuery.atomicUpdateJSONGenerator("inc", 1));
            }
            sdoc.addField("contentid", DataSourceSolrBase.commonContentId);
            retValue = DataSourceSolrBase.update(sdoc);
        } catch (Exception e) {
            log.error(function, e);
            retValue = false;
        }
        return retValue;
    }

    /**
     * Returns the result page allowed by the query's own rows setting, or null on failure.
     */
    public static SolrDocumentList select(SolrQuery query) throws Exception {
        SolrDocumentList list = null;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            QueryResponse response = solrClient.query(collectionName, query);
            list = response.getResults();
        } catch (Exception e) {
            log.error("Exception during solr select : ", e);
        }

        return list;
    }


    /**
     * Fetches every match: the first request asks for 100 rows, and if numFound is larger the same
     * query is sent again with rows set to numFound. With 250 matches it makes two requests, the
     * second asking for 250 rows. The passed query object is modified in place.
     */
    public static SolrDocumentList selectAll(SolrQuery query) throws Exception {
        SolrDocumentList list = null;
        SolrClient solrClient = null;
        int maxFetchRows = 100;
        try {
            //In case the result size is more than 100
            query.setRows(maxFetchRows);
            solrClient = getCVSolrClient();
            QueryResponse response = solrClient.query(collectionName, query);
            if (response.getResults().getNumFound() > maxFetchRows) {
                query.setRows((int) response.getResults().getNumFound());
                response = solrClient.query(collectionName, query);
            }
            list = response.getResults();
        } catch (Exception e) {
            log.error("Exception during solr select : ", e);
        }

        return list;
    }

    /**
     * Returns the value counts of the first facet field in the response only, or null when there
     * are no facet fields or the query fails.
     */
    public static List<FacetField.Count> selectFacets(SolrQuery query) throws Exception {
        List<FacetField.Count> list = null;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            QueryResponse response = solrClient.query(collectionName, query);
            if (!response.getFacetFields().isEmpty())
                list = response.getFacetFields().get(0).getValues();
        } catch (Exception e) {
            log.error("Exception during solr select : ", e);
        }

        return list;
    }

    public static void softCommit() throws Exception {
        softCommit(false);
    }

    /**
     * Soft commit with waitFlush=false so documents written by update, bulkUpdate or deleteByQuery
     * become visible to searches; waitSearcher decides whether the call blocks until the new
     * searcher is open. Errors are only logged.
     */
    public static void softCommit(boolean waitSearcher) throws Exception {
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            solrClient.commit(collectionName, false, waitSearcher, true);
        } catch (Exception e) {
            log.error("Exception during solr commit : ", e);
        }
    }

    /**
     * Adds a single document without committing; returns false rather than throwing on failure.
     */
    public static Boolean update(SolrInputDocument doc) throws Exception {
        Boolean isUpdateSuccess = true;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            solrClient.add(collectionName, doc);
        } catch (Exception e) {
            isUpdateSuccess = false;
            log.error("Exception during solr update : ", e);
        }

        return isUpdateSuccess;
    }

    /**
     * True only when the raw Solr query string matches at least one document; a failed or null
     * result counts as false.
     */
    public boolean checkIfExists(String query) {
        boolean retValue = false;
        try {
            SolrQuery qry = new SolrQuery();
            qry.set("q", query);
            SolrDocumentList resultSet = select(qry);
            if (resultSet != null && resultSet.getNumFound() > 0) {
                retValue = true;
            }
        } catch (Exception e) {
            log.error("Exception during checkIfExists : ", e);
        }
        return retValue;
    }

    /**
     * Builds a query such as "name:web AND docType:datasource" from the three values as given and
     * reports whether anything matches.
     */
    public boolean checkIfExists(String fieldName, String fieldValue, String docType) {
        boolean retValue = false;
        try {
            SolrQuery qry = new SolrQuery();
            StringBuilder builder = new StringBuilder(fieldName + ":");
            builder.append(fieldValue);
            builder.append(" AND ");
            builder.append("docType:");
            builder.append(docType);
            qry.set("q", builder.toString());
            SolrDocumentList resultSet = select(qry);
            if (resultSet != null && resultSet.getNumFound() > 0) {
                retValue = true;
            }
        } catch (Exception e) {
            log.error("Exception during checkIfExists :  ", e);
        }
        return retValue;
    }

    /**
     * Deletes the matching documents without committing; returns false on failure.
     */
    public Boolean deleteByQuery(String query) throws Exception {
        Boolean isUpdateSuccess = true;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            solrClient.deleteByQuery(collectionName, query);
        } catch (Exception e) {
            isUpdateSuccess = false;
            log.error("Exception during solr deleteByQuery :", e);
        }

        return isUpdateSuccess;
    }

    /**
     * Posts streamBody as a string content stream to the collection's "/atomic" request handler
     * with the given params; returns false if the request fails.
     */
    public Boolean streamAtomicUpdate(ModifiableSolrParams options, String streamBody) {
        Boolean isUpdateSuccess = true;
        SolrClient solrClient = null;
        try {
            solrClient = getCVSolrClient();
            ContentStreamUpdateRequest request = new ContentStreamUpdateRequest("/atomic");
            request.setParams(options);
            request.addContentStream(new ContentStreamBase.StringStream(streamBody));
            solrClient.request(request, collectionName);
        } catch (Exception e) {
            log.error("Exception during solr streamAtomicUpdate : ", e);
            isUpdateSuccess = false;
        }
        return isUpdateSuccess;
    }

}
