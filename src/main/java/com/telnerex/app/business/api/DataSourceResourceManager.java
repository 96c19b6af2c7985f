/*
 * Creates, modifies, deletes and lists the data sources registered to a search core.
 * ManageDataSource is the entry point for changes: it checks the core name against the
 * CoreCollections singleton, parses the operation type and data source type, picks the crawler
 * controller for that type, and dispatches to add, modify or delete. Those helpers report through
 * the DataSourceOperationResp passed in, setting an ErrorObj on failure or the data source id and
 * name on success; the caller ignores their boolean results. add and modify share validate, which
 * requires a name unique within the core and then applies the controller's own checks.
 */
package com.telnerex.app.business.api;

import com.telnerex.app.bean.DataSourceOperationResp;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceResourceManager {

    private static final Logger log = LoggerFactory.getLogger(DataSourceResourceManager.class);
    /**
     * Registry of data sources per core; it is also the source of generated ids for new data
     * sources.
     */
    protected CollectionManager collectionManager;
    /**
     * Used for crawler controller lookup, job status and stopping jobs, and passed to each
     * controller's CustomModification hook.
     */
    protected CrawlerManager crawlManager;

    @Inject
    public DataSourceResourceManager(CvConfig config,
                                     CollectionManager collectionMgr,
                                     CrawlerManager cm) {
        this.collectionManager = collectionMgr;
        this.crawlManager = cm;
    }

    /**
     * Create path. The request must not carry an "id"; the new id comes from "customNewId" when
     * that parses to a positive value, otherwise from the collection manager. Errors are set in
     * this order: 52 for a supplied id, 59 for a custom id already taken, then validate's own
     * error, then 54.
     */
    private boolean add(Map<String, Object> inputCollection, CoreCollections corecollection, CrawlerController cc, DataSourceOperationResp response) {
        boolean retVal      = false;
        String function = "DataSourceRrcMgr:add";
        try {
            if (!CvSolrCommonUtils.StringNullOrWhiteSpace((String)inputCollection.get("id"))) {
                String message  = "For create operation id cannot be suppolied.";
                response.setError(new ErrorObj(52, message));
                log.error(message);
            } else {
                String idval = (String)inputCollection.get("customNewId");
                Long customnewId  = TryParse.longvalue(idval, Long.valueOf(-1L));
                // A custom id already in use stops creation, because the error set here makes the
                // condition below skip validate.
                if(customnewId != -1) {
                    if (this.collectionManager.getDataSource(customnewId) != null) {
                        String message = " Datasource id provided already exists. Value : " + idval;
                        response.setError(new ErrorObj(59, message));
                        log.error(message);
                    }
                }

                // Short-circuit evaluation: validate runs only when no earlier error was recorded
                // on the response.
                if (response.getError() == null && validate(inputCollection, cc, response, null,corecollection)) {
                    // Example: customNewId "0" parses to 0, passes the existence check above but
                    // fails this test, so a generated id is used; "25" is written back as id "25".
                    if (customnewId > 0) {
                        log.info("Using Custom value " + idval + " as datasource Id ");
                        // The id is written into the request map, which is then handed whole to
                        // the factory; the caller's map is changed as well.
                        inputCollection.put("id", customnewId.toString());
                    }
                    else {
                        Long id  = this.collectionManager.getNextId();
                        inputCollection.put("id", id.toString());
                    }
                    String coreName = (String)inputCollection.get("corename");
                    DataSource ds = cc.getDataSourceFactory().create(inputCollection, coreName);
                    if (ds == null) {
                        String message  = "Data source failed to create .";
                        response.setError(new ErrorObj(53, message));
                        log.error(message);
                    } else {
                        // Registration comes before the controller's CREATE hook, and the response
                        // only receives the id and name once both have run without throwing.
                        this.collectionManager.addDataSource(coreName , ds);
                        cc.CustomModification(ds, coreName, crawlManager,OperationType.CREATE);
                        response.setDatasourceId(ds.getId());
                        response.setDatasoureName(ds.getDisplayName());
                    }
                } else if (response.getError() == null) {
                    String message  = "Data source input validation failed.";
                    response.setError(new ErrorObj(54 , message));
                    log.error(message);
                }
            }
        } catch (Exception ex) {
            response.setError(new ErrorObj(1 , StackTraceUtil.getErrorMessage(ex)));
            log.error(function, ex);
        }
        return retVal;
    }

    /**
     * Delete path: stops a job if the crawler manager reports status for one, removes the data
     * source's documents from the core, and only then unregisters it and runs the controller's
     * DELETE hook.
     */
    private boolean delete(Map<String, Object> inputCollection, CoreCollections corecollection, CrawlerController cc, DataSourceOperationResp response) {
        boolean retVal = false;
        String function = "DataSourceRrcMgr:delete";
        try {
            String idval = (String)inputCollection.get("id");
            DataSource ds = null;
            Long idl = TryParse.longvalue(idval, Long.valueOf(-1L));
            if (idl != -1) {
                ds = this.collectionManager.getDataSource(idl);
                if (ds != null) {
                    // An error already on the response with a positive code aborts the delete
                    // before any job or document is touched.
                    if (response != null && response.getError() != null && response.getError().getErrorCode() > 0) {
                        log.info("Response have been populated with error not proceeding with deleting content and datasource.");
                        return retVal;
                    }
                    CrawlId jobId   =   new CrawlId(ds.getDataSourceId());
                    Map<String,Object> map = crawlManager.getStatus(ds.getCrawlerType(), jobId, ds.getDataSourceId());
                    // A non-null status map leads to a stopJob call before any document is
                    // removed.
                    if(map != null) {
                        crawlManager.stopJob(ds.getCrawlerType(), jobId, true, 60000L, 5000L);
                    }

                    String coreName = (String)inputCollection.get("corename");

                    String datasourceField = "data_source";
                    // Matches every document tagged with this data source; for data source id 42
                    // the query is "data_source:42".
                    String query = datasourceField + ":" + ds.getDataSourceId().toString();
                    CvSolrClient solrClient    = new CvSolrClient();
                    try {
                        solrClient.deleteByQuery(coreName, query);
                        solrClient.commit(coreName, false, true);
                        solrClient.close();
                        log.info("Delete query " + query + " completed");
                    } catch (Exception ex) {
                        String message  = " Exception while executing delete query. " + StackTraceUtil.getErrorMessage(ex);
                        response.setError(new ErrorObj(1, message));
                        log.warn(function, ex);
                        solrClient.close();
                        return false;
                    }
                    // Unregistered only after its documents have been deleted and committed.
                    this.collectionManager.removeDataSource(coreName, ds);
                    cc.CustomModification(ds, coreName, crawlManager,OperationType.DELETE);

                    return retVal;
                }
            }
            String message  = " Datasource id is not provided or doesnt exists. Value : " + idval;
            response.setError(new ErrorObj(47, message));
            log.error(message);
            return retVal;
        } catch (CvException e) {
            response.setError(new ErrorObj(e.getErrorCode(), e.getErrorMessage()));
            log.warn("CVException during processing.Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception ex) {
            response.setError(new ErrorObj(1, StackTraceUtil.getErrorMessage(ex)));
            log.warn(function, ex);
        }
        return retVal;
    }

    /**
     * Returns the collection object the collection manager holds for the "corename" entry, or an
     * ErrorObj: 4 for an empty request, 3 when the name is blank or no such collection exists, 1
     * on any exception.
     */
    public Object GetDataSource(Map inputCollection) {
        Object obj  = null;

        try {
            if (inputCollection == null || inputCollection.isEmpty()) {
                obj = new ErrorObj(4, "Input request core name is empty");
                log.info(((ErrorObj)obj).getErrorMessage());
                return obj;
            }

            String coreName = (String)inputCollection.get("corename");
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(coreName) || !this.collectionManager.collectionExists(coreName)) {
                // The message shows "Empty/Null" for a blank name and the name itself otherwise.
                obj = new ErrorObj(3, "Input core doesnt exists. Value " + (CvSolrCommonUtils.StringNullOrWhiteSpace(coreName) ? "Empty/Null" : coreName));
                log.info(((ErrorObj)obj).getErrorMessage());
                return obj;
            }
            obj = this.collectionManager.getCollection(coreName);
        } catch (Exception ex) {
            obj = new ErrorObj(1, StackTraceUtil.getErrorMessage(ex));
            log.warn("GetDataSource", ex);
        }
        return obj;
    }

    /**
     * Never returns null; a failure at any step leaves its ErrorObj on the returned response and
     * stops processing.
     */
    public DataSourceOperationResp ManageDataSource(Map<String, Object> inputCollection){
        DataSourceOperationResp obj  = new DataSourceOperationResp();
        String msg = "";
        try {
            if (inputCollection == null || inputCollection.isEmpty()) {
                msg = "Input request core name is empty";
                obj.setError(new ErrorObj(4, msg));
                log.info(msg);
                return obj;
            }

            String coreName = (String)inputCollection.get("corename");
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(coreName)) {
                msg = "Input request core name is empty";
                obj.setError(new ErrorObj(3, msg));
                log.info(msg);
                return obj;
            }
            CoreCollections corecollection = CoreCollections.getInstance();
            // Core existence is checked against CoreCollections here, while GetDataSource asks the
            // collection manager instead.
            if(!corecollection.isCoreExists(coreName)){
                msg = "Input request core name is invalid. Core name : " + coreName;
                obj.setError(new ErrorObj(3, msg));
                log.info(msg);
                return obj;
            }

            String operationType    = (String)inputCollection.get("operationtype");
            // An operation string that parses to an invalid type is rejected with code 5 before
            // the data source type is examined.
            OperationType opType   =   OperationType.GetEnum(operationType);
            if (!opType.isValidType()) {
                msg = "Input operation is invalid. Core name: "+coreName;
                obj.setError(new ErrorObj(5, msg));
                log.info(msg);
                return obj;
            }
            String type =   (String)inputCollection.get("type");

            // Upper-case "JDBC" is rewritten in both the local variable and the request map, so
            // GetEnum and the later helpers that read the map both see "jdbc".
            if("JDBC".equals(type)) {
                type = "jdbc";
                inputCollection.put("type", type);
            }

            DataSource.Type dsType  = DataSource.Type.GetEnum(type);
            if(dsType != null) {
                // The controller registry is keyed by the enum constant's name, not by the raw
                // type string from the request.
                CrawlerController cc    = this.crawlManager.getCrawlerControllerRegistry().get(dsType.name());
                if (cc == null) {
                    msg = "Crawler controller not configured for " + dsType.name();
                    obj.setError(new ErrorObj(235, msg));
                    log.info(msg);
                    return obj;
                }

                log.info("Requested operation {} for datasource type {}", opType, dsType.toString());

                // Any other valid operation type matches none of the three branches, so the
                // response comes back with neither an error nor a data source id.
                if (OperationType.CREATE.equals(opType)) {
                    this.add(inputCollection, corecollection, cc, obj);
                } else if (OperationType.MODIFY.equals(opType)) {
                    this.modify(inputCollection, corecollection, cc, obj);
                } else if(OperationType.DELETE.equals(opType)){
                    delete(inputCollection,corecollection,cc,obj);
                }
                return obj;
            } else {
                msg = "Invalid datasource type. Name "+type;
                obj.setError(new ErrorObj(46, msg));
                log.info(msg);
                return obj;
            }
        }
        catch (Exception ex) {
            obj.setError(new ErrorObj(1, StackTraceUtil.getErrorMessage(ex)));
            log.warn("ManageDataSource", ex);
        }
        return obj;
    }

    /**
     * Modify path: the stored data source supplies every field the request leaves out, the request
     * overrides the rest, and the stored id is put back last so the request cannot change it.
     */
    private boolean modify(Map<String, Object> inputCollection, CoreCollections corecollection, CrawlerController cc, DataSourceOperationResp response){
        boolean retVal   = false;
        String function = "DataSourceRrcMgr:modify";
        try {
            String idval = (String)inputCollection.get("id");
            DataSource ds = null;

            Long idl = TryParse.longvalue(idval, Long.valueOf(-1L));
            if (idl != -1) {
                ds = this.collectionManager.getDataSource(idl);
            }
            if (ds != null) {

                // Example: with a stored name "A" and a request naming "B", the merged map holds
                // "B"; keys absent from the request keep their stored values.
                Map<String, Object> oldDs   = ds.toMap();
                oldDs.putAll(inputCollection);
                oldDs.put("id", ds.getId().toString());
                // Only the local reference is swapped; the caller's map is left as it was sent.
                inputCollection = oldDs;

                // Passing ds lets validate skip this same data source when it looks for duplicate
                // names.
                if (validate(inputCollection, cc, response, ds,corecollection)) {
                    String coreName = (String)inputCollection.get("corename");

                    // A temporary data source is built from the merged map only so its properties
                    // can be copied; the registered object keeps its identity and is updated in
                    // place.
                    DataSource newDs = cc.getDataSourceFactory().create(inputCollection, coreName);
                    ds.setProperties(newDs.getProperties());
                    this.collectionManager.updateDataSource(coreName, ds);
                    cc.CustomModification(ds, coreName, crawlManager,OperationType.MODIFY);
                    response.setDatasourceId(ds.getId());
                    response.setDatasoureName(ds.getDisplayName());
                } else if (response.getError() == null) {
                    String message  = "Data source input validation failed.";
                    response.setError(new ErrorObj(54 , message));
                    log.error(message);
                }
            } else {
                response.setError(new ErrorObj(47, " Datasource id is not provided or doesnt exists. Value : " + idval));
            }
        } catch (Exception ex) {
            response.setError(new ErrorObj(1, StackTraceUtil.getErrorMessage(ex)));
            log.error(function, ex);
        }
        return retVal;
    }

    /**
     * Returns true only when resp holds no error or the recorded error has code 0. Checks run in
     * order: name present (49), name not used by another data source in the core (50), then the
     * controller's Validate. ds is the data source being modified, or null when creating.
     */
    private boolean validate(Map<String, Object> inputCollection, CrawlerController cc, DataSourceOperationResp resp, DataSource ds , CoreCollections corecollection) {
        boolean retVal  = false;

        try {
            String coreName = (String)inputCollection.get("corename");
            String operationType    = (String)inputCollection.get("operationtype");
            // The operation type is read only for the missing-name message.
            OperationType opType   =   OperationType.GetEnum(operationType);
            String name = (String)inputCollection.get("name");

            if (CvSolrCommonUtils.StringNullOrWhiteSpace(name)) {
                resp.setError(new ErrorObj(49, " Datasource name is not provided for operation " + opType.name()));
            } else {
                List<DataSource> dataSources = collectionManager.getDataSources(coreName);
                if (dataSources != null) {
                    for (DataSource dataSource : dataSources) {

                        // Ids are compared as long values, so two distinct Long objects holding
                        // the same id still match.
                        if (ds != null && ds.getId().longValue() == dataSource.getId().longValue()) {
                            continue;
                        } else if (CvSolrCommonUtils.StringNullOrWhiteSpace(dataSource.getDisplayName()) || !dataSource.getDisplayName().equalsIgnoreCase(name)) {
                            continue;
                        } else  {
                            resp.setError(new ErrorObj(50, String.format(" Datasource name [%s] already exist in the collectin %s ", name, coreName)));
                            break;
                        }
                    }
                }
                if (resp.getError() == null) {
                    List<ErrorObj> errorObj = cc.Validate(coreName, inputCollection);
                    // Only the first error from the controller is considered, and only when its
                    // code is above 0.
                    if (errorObj != null && errorObj.size() > 0 && errorObj.get(0).getErrorCode() > 0) {
                        log.warn("Error encountered with code {} and message {} ", errorObj.get(0).getErrorCode(), errorObj.get(0).getErrorMessage());
                        resp.setError(errorObj.get(0));
                    }
                }
                if (resp.getError() == null || resp.getError().getErrorCode() == 0) {
                    retVal = true;
                }
            }
        } catch (CvException e) {
            resp.setError(new ErrorObj(e.getErrorCode(), e.getErrorMessage()));
            log.warn("CVException during processing.Message : {}, {}", e.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(e));
        } catch (Exception ex) {
            resp.setError(new ErrorObj(1, StackTraceUtil.getErrorMessage(ex)));
            log.warn("Exception while validation", ex);
        }
        return retVal;
    }

}
