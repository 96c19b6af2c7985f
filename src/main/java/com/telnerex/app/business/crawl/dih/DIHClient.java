/*
 * Runs DataImportHandler commands in-process against the Solr core of a datasource's collection
 * and turns each handler response into a DIHStatus. runCrawl builds crawl parameters in
 * getSolrParams, sends them through sendDIHRequest, then sends a separate status request and
 * returns that second result. Delta versus full import is decided from an explicit crawlType
 * parameter or, failing that, from the incremental setting, the presence of the dataimport
 * properties file and a one-shot per-datasource flag. That flag lives in a map shared between
 * setNextTimeRunFullFlag and getNextTimeRunFull, with every access synchronized on the map itself.
 */
package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.bean.NameValueMap;
import com.telnerex.app.bean.RequestParams;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client that sends DataImportHandler commands (delta import, full import, abort, status)
 * to the core of a datasource's collection and parses the responses into {@link DIHStatus}.
 */
public class DIHClient {
    /**
     * DIH command for delta import
     */
    private static final String DELTA_IMPORT_CMD = "delta-import";
    /**
     * DIH command for full import
     */
    private static final String FULL_IMPORT_CMD = "full-import";
    /**
     * DIH command for stopping the current crawl
     */
    private static final String ABORT_CMD = "abort";
    /**
     * DIH command for status query
     */
    private static final String STATUS_CMD = "status";
    private static final String CRAWL_TYPE = "crawlType";
    private static final String FALSE = "false";
    private static final String TRUE = "true";
    private static final String COMMAND = "command";
    private static final String CLEAN = "clean";
    /**
     * Datasource property key whose boolean value, defaulting to true, becomes the DIH commit
     * parameter.
     */
    private static final String COMMIT_ON_FISH = "commit_on_finish";
    private static final String COMMIT_WITHIN = "commit_within";
    private static final String COMMIT = "commit";
    private static final String OPTIMIZE = "optimize";
    private static final String SYNCHRONOUS = "synchronous";
    private static transient Logger log = LoggerFactory.getLogger(DIHClient.class);
    private CvCoreContainer cores;

    /**
     * Keyed by datasource id; entries are only ever stored as true and are removed when read, so
     * one call to setNextTimeRunFullFlag forces at most one full crawl.
     */
    private Map<Long, Boolean> nextTimeRunFull = new HashMap<>();

    public DIHClient(CvCoreContainer cores) {
        this.cores = cores;
    }

    /**
     * Returns and clears the pending "run full crawl next time" flag of a datasource.
     *
     * @return true if a full crawl was requested for the next run, false otherwise
     */
    private boolean getNextTimeRunFull(Long dsId) {
        // Synchronizing on the shared HashMap makes read-and-clear atomic, so two concurrent
        // crawls of the same datasource cannot both consume the same flag.
        synchronized (nextTimeRunFull) {
            Boolean flag = nextTimeRunFull.remove(dsId);
            // Null means the flag was never set or was already consumed by an earlier crawl.
            if (flag == null) {
                return false;
            }
            return flag;
        }
    }

    /**
     * Builds the DIH request parameters for a crawl of the given datasource.
     *
     * @throws CvException if crawl params are given but contain no valid crawl type
     */
    private ModifiableSolrParams getSolrParams(JDBCDataSource ds, List<NameValueMap> requestParamsList, List<NameValueMap> requestCrawlParamsList) throws CvException {
        NameValueMap crawlTypeParam = null;
        // A non-null crawl params list means the caller must name the crawl type explicitly; a
        // null list lets the method choose the type automatically.
        if (requestCrawlParamsList != null) {
            for (NameValueMap mp : requestCrawlParamsList) {
                // Blank keys are skipped and the first entry keyed crawlType wins; later
                // duplicates are ignored.
                if (!CommonUtils.StringNullOrWhiteSpace(mp.getKey())) {
                    if (!"crawlType".equals(mp.getKey())) {
                        continue;
                    } else {
                        crawlTypeParam = mp;
                        break;
                    }
                }
            }
            // An empty list, a list without crawlType, or a value other than the two import
            // commands all fail here, for example crawlType=incremental throws error 293.
            if (crawlTypeParam == null
                || !("delta-import".equals(crawlTypeParam.getValue())
                || "full-import".equals(crawlTypeParam.getValue()))) {
                throw new CvException(293, "No valid crawl type was found");
            }
        }
        ModifiableSolrParams result = new ModifiableSolrParams();
        result.add("fm.ds", ds.getDataSourceId().toString());
        boolean isDeltaCrawl = false;
        if (crawlTypeParam != null && "delta-import".equals(crawlTypeParam.getValue())) {
            isDeltaCrawl = true;
        } else if (crawlTypeParam != null && "full-import".equals(crawlTypeParam.getValue())) {
            isDeltaCrawl = false;
        } else {
            // The flag lookup comes last in the chain, so the pending full-crawl flag is only
            // consumed when a delta crawl would otherwise run; for a non-incremental datasource or
            // a missing properties file the flag stays pending.
            if (crawlTypeParam == null && ds.isIncremental() && isDihPropFileExists(ds) && !getNextTimeRunFull(ds.getId())) {
                isDeltaCrawl = true;
            } else {
                isDeltaCrawl = false;
            }
        }
        // A delta import keeps the existing index (clean=false), while a full import asks DIH to
        // clear it before indexing (clean=true).
        if (isDeltaCrawl) {
            result.add(COMMAND, DELTA_IMPORT_CMD);
            result.add(DIHClient.CLEAN, DIHClient.FALSE);
        } else {
            result.add(COMMAND, FULL_IMPORT_CMD);
            result.add(DIHClient.CLEAN, DIHClient.TRUE);
        }
        boolean commit = ds.getBoolean(COMMIT_ON_FISH, true);
        result.add(COMMIT, Boolean.toString(commit));
        result.add(DIHClient.OPTIMIZE, DIHClient.FALSE);
        // Asynchronous mode lets the handler return while the import continues, which is why
        // runCrawl follows with a separate status request.
        result.add("synchronous", DIHClient.FALSE);
        result.add("update.chain", "cv-update-chain");
        // Defaults to "900" when the datasource has no commit_within property.
        result.add("commit_within", ds.getProperty(COMMIT_WITHIN, "900").toString());

        result.add("cv.literal.sea_push_counter", String.valueOf(ds.getSeaPushCounter()));

        String jsonParam = ds.getLookupParamString();
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(jsonParam)) {
            result.add("lookupparams", jsonParam);
        }

        // Caller-supplied params are appended last; add does not replace, so a key already set
        // above ends up with several values.
        if (requestParamsList != null) {
            for (NameValueMap mp : requestParamsList) {
                result.add(mp.getKey(), mp.getValue());
            }
        }
        return result;
    }

    /**
     * Get status of all type of crawls { crawling /delta / full/ failed / idle } for the concerned datasource
     *
     * @return Status of the crawl , DIHStatus contains related info
     */
    public DIHStatus getStatus(JDBCDataSource ds) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        params.set(COMMAND, "status");
        return sendDIHRequest(ds.getCollection(), ds.requestHandlerName(), params);
    }

    /**
     * Checks whether the DIH properties file 'conf/dataimport_{@link JDBCDataSource#getId()}.properties'
     * exists in the instance directory of {@link JDBCDataSource#getCollection()}.
     */
    public boolean isDihPropFileExists(JDBCDataSource ds) {
        try {
            String collection = ds.getCollection();
            // Instance directory is resolved from the collection name through the core container.
            String instanceDirStr = CoreCollections.getInstanceDir(cores, collection);
            File instanceDir = new File(instanceDirStr);
            if (!instanceDir.exists()) {
                log.info(" Instance directory {} doesnt exists", instanceDir.getPath());
                return false;
            }
            File confDir = new File(instanceDir, "conf");
            if (!confDir.exists()) {
                log.info(" Conf folder {} doesnt exists", confDir.getPath());
                return false;
            }
            // For a datasource id of 42 this checks conf/dataimport_42.properties.
            File propFile = new File(confDir, "dataimport_" + ds.getId() + ".properties");
            if (propFile.exists()) {
                log.info(" dataimport property file {} exists", propFile.getPath());
                return true;
            } else {
                log.info(" dataimport property file {} doesnt exists", propFile.getPath());
                return false;
            }
        } catch (Exception e) {
            log.error("Communication error with DataImportHandler", e);
            return false;
        }
    }

    /**
     * Parse the SolrQuery response of the DIH to a Java DTO {@link DIHStatus}
     *
     * @return DIHStatus
     */
    private DIHStatus parseDihResponse(SolrQueryResponse response) {
        DIHStatus status = new DIHStatus();
        long docsAdded = 0;
        long docsDeleted = 0;
        long docsFailed = 0;

        // Header status is applied first, so a later idle or busy top-level status replaces a
        // FAILED status set from a non-zero header code.
        NamedList<?> nlRoot = response.getValues();
        if (nlRoot.get("responseHeader") != null) {
            Map<?, ?> responseHeader = (Map<?, ?>) nlRoot.get("responseHeader");
            if (responseHeader.get("status") != null) {
                Integer statusNumber = (Integer) responseHeader.get("status");
                if (statusNumber != 0) {
                    log.error("DIH response status is " + statusNumber);
                    status.setStatus(DIHStatus.Status.FAILED);
                }
            } else {
                log.error("Could not find status value in DIH response");
                status.setStatus(DIHStatus.Status.FAILED);
            }
        }

        if (nlRoot.get("status") != null) {
            if ("idle".equals(nlRoot.get("status"))) {
                status.setStatus(DIHStatus.Status.IDLE);
            } else if ("busy".equals(nlRoot.get("status"))) {
                status.setStatus(DIHStatus.Status.BUSY);
            } else {
                log.error("Unknown status response from DIH handler - " + nlRoot.get("status"));
            }
        }

        if (nlRoot.get("statusMessages") != null) {
            Map<?, ?> statusMessage = (Map<?, ?>) nlRoot.get("statusMessages");
            // Counts arrive as strings; a non-numeric value throws NumberFormatException, which
            // sendDIHRequest rethrows as a RuntimeException.
            if (statusMessage.get("Total Documents Processed") != null) {
                docsAdded = Long.parseLong((String) statusMessage.get("Total Documents Processed"));
            }
            if (statusMessage.get("Total Documents Failed") != null) {
                docsFailed = Long.parseLong((String) statusMessage.get("Total Documents Failed"));
            }

            // The free-text summary overrides the processed count when it matches, for example
            // "Indexing completed. Added/Updated: 12 documents. Deleted 3 documents." yields 12
            // added and 3 deleted.
            if (statusMessage.get("") != null) {
                String freetextStatus = (String) statusMessage.get("");
                // \Q and \E quote the literal text so the dots and slash are not treated as regex
                // syntax.
                Pattern pattern = Pattern.compile("\\QIndexing completed. Added/Updated: \\E(\\d+)\\Q documents.\\E");
                Matcher matcher = pattern.matcher(freetextStatus);
                if (matcher.find()) {
                    docsAdded = Long.parseLong(matcher.group(1));
                }

                pattern = Pattern.compile("\\QDeleted \\E(\\d+)\\Q documents.\\E");
                matcher = pattern.matcher(freetextStatus);
                if (matcher.find()) {
                    docsDeleted = Long.parseLong(matcher.group(1));
                }
            }

            if (statusMessage.get("") != null) {
                String freetextStatus = (String) statusMessage.get("");
                // A failure found in the summary stores the whole summary text as the error.
                Pattern pattern = Pattern.compile("\\QIndexing failed.\\E");
                Matcher matcher = pattern.matcher(freetextStatus);
                if (matcher.find()) {
                    // Indexing failed.
                    log.error("DIH response status is '" + freetextStatus + "'");
                    status.setError(freetextStatus);
                    status.setStatus(DIHStatus.Status.FAILED);
                }
            }
            // These checks run after the summary check, so their fixed messages replace it, and
            // "Full Import failed" wins when both keys are present.
            if (statusMessage.get("Delta Import Failed") != null) {
                status.setStatus(DIHStatus.Status.FAILED);
                status.setError("Delta Import Failed");
            }
            if (statusMessage.get("Full Import failed") != null) {
                status.setStatus(DIHStatus.Status.FAILED);
                status.setError("Full Import failed");
            }

        }

        NamedList<?> docElement = null;
        try {
            // Any missing level of the verbose output causes an exception that is swallowed,
            // leaving docElement null.
            docElement = (NamedList<?>) ((NamedList<?>) ((NamedList<?>) response.getValues().get("verbose-output")).get("entity:root")).get("document#1");
        } catch (Exception e) {
            // verbose output is not always present in the response
        }

        // A document exception only sets the error text; it does not change the status.
        if (docElement != null && docElement.get("EXCEPTION") != null) {
            status.setError("Could not import data from database: " + docElement.get("EXCEPTION"));
        }

        // Counters stay 0 when the response carries no matching statistics.
        status.setDocsAdded(docsAdded);
        status.setDocsDeleted(docsDeleted);
        status.setDocsFailed(docsFailed);

        return status;
    }

    /**
     * Start a crawl, either delta crawl or full crawl depending on datasource {@link JDBCDataSource#isIncremental()}, {@link #isDihPropFileExists(JDBCDataSource ds)} {@link #getNextTimeRunFull(Long)} <br/>
     * See {@link #getSolrParams(JDBCDataSource, List, List)} <br/>
     *
     * @return status of the crawl after the request was sent
     */
    public DIHStatus runCrawl(JDBCDataSource ds, RequestParams reqParams) throws Exception {
        // A null reqParams passes null for both lists, so the crawl type is chosen automatically;
        // an invalid crawl type throws before any request is sent.
        DIHStatus subResult = sendDIHRequest(ds.getCollection(), ds.requestHandlerName(), getSolrParams(ds, (reqParams == null ? null : reqParams.getSolrParamList()), (reqParams == null ? null : reqParams.getCrawlParamList())));
        // The command response is only logged; the returned status comes from this second request,
        // which may be null if no handler is registered.
        DIHStatus result = getStatus(ds);

        if (log.isDebugEnabled()) {
            log.debug(String.format("Sub request response: [%s], Status response [%s]", CvSolrCommonUtils.JsonHelper.getJsonString(subResult), CvSolrCommonUtils.JsonHelper.getJsonString(result)));
        }
        return result;
    }

    /**
     * Send SolrParams to the request handler registered as handlerName on the core of the given collection
     *
     * @return parsed response, or null if no such handler is registered
     */
    private DIHStatus sendDIHRequest(String collection, String handlerName, SolrParams params) {
        SolrCore core = null;
        LocalSolrQueryRequest request = null;
        try {
            // The core and request are closed in the finally block on every path, including the
            // early null return.
            core = cores.getCore(collection);
            request = new LocalSolrQueryRequest(core, params);

            SolrRequestHandler handler = core.getRequestHandler(handlerName);
            // Returning null instead of throwing lets getStatus and runCrawl hand null back to
            // their callers.
            if (handler == null) {
                log.error("No DIH handler '" + handlerName + "' registered. Exiting.");
                return null;
            }
            SolrQueryResponse response = new SolrQueryResponse();
            handler.handleRequest(request, response);
            return parseDihResponse(response);
        } catch (Exception e) {
            log.error("Communication error with DataImportHandler", e);
            // Checked failures are rethrown unchecked, so getStatus and stopCrawl callers receive
            // a RuntimeException with the original cause.
            throw new RuntimeException(e);
        } finally {
            if (request != null) {
                request.close();
            }
            if (core != null) {
                core.close();
            }
        }
    }

    /**
     * Marks the datasource so that its next crawl runs as a full crawl.
     */
    public void setNextTimeRunFullFlag(Long dsId) {
        synchronized (nextTimeRunFull) {
            // Setting the flag again before it is consumed has no further effect.
            nextTimeRunFull.put(dsId, true);
        }
    }

    /**
     * Stop crawl of a datasource
     */
    public void stopCrawl(JDBCDataSource ds) {
        ModifiableSolrParams params = new ModifiableSolrParams();
        // The abort response is discarded; callers must use getStatus to see whether the crawl
        // actually stopped.
        params.set(COMMAND, "abort");
        sendDIHRequest(ds.getCollection(), ds.requestHandlerName(), params);
    }
}
