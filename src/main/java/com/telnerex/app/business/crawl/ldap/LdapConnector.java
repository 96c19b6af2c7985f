/*
 * Runs one LDAP crawl per data source on a thread of its own and keeps each thread in a map keyed
 * by data source id. runCrawl refuses an id that is already in the map. Otherwise exec reads the
 * connection settings, search bases and Solr update params from the data source, fills an
 * LdapThread through its setters, then starts and registers it. The thread validates its inputs
 * and crawls through CrawlLdap into an LdapSolrWrapper queue, then soft-commits and flags
 * documents from older pushes as deleted. getStatus reads the LdapJobStatus that the thread
 * writes, and setStopCrawl raises stop flags that the thread, its validator and its crawler check;
 * every connector method except the constructor is synchronized on the connector.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConnector {



    /**
     * Holds one crawl's inputs, which must be set through the setters before start(), plus its own
     * LdapJobStatus, which run() updates and the connector reads.
     */
    public class LdapThread extends Thread {
        private String[] envp;
        private boolean wait = true;
        private Long dsId = 0L;
        private int errorCode = 0;
        private String errorMsg;

        private String domainController;
        private String searchFilter;
        private String searchBase;
        private String username;
        private String password;
        private String collection;
        private String taskName;
        private CvCoreContainer cores;

        CrawlLdap ldapMEthod = null;
        LdapSolrWrapper taskQueue = null;
        /**
         * Volatile because stopCrawl runs on a caller's thread while run() reads the flag on the
         * crawl thread.
         */
        private volatile boolean stopRequest = false;
        AtomicBoolean ldapCrawlerSet = new AtomicBoolean(false);
        private boolean validationDone = false;
        LDAPDataSourcevalidator dsVAlidator;
        private List<GenericMetaInfo.NameValueMap> searchBaseList;
        private ModifiableSolrParams params;


        private LdapDataSource ds;
        private String seaPushCounter = null;

        private String[] returnedAtts;

        private LdapJobStatus jobStatus = new LdapJobStatus();

        public LdapThread() {
        }
        public LdapThread(String collection, String taskName) {
            this.collection = collection;
            this.taskName = taskName;
        }

        /**
         * Matches this data source's documents whose sea_push_counter differs from the current
         * one, so with counter "7" and id 3 the query is " (-(sea_push_counter:(7)) AND
         * data_source:(3)) "; the id comes from getDataSourceId().getId(), not from ds.getId().
         */
        public synchronized void deleteDocs() {
            // delete docs of this datasource that were not pushed with the current sea_push_counter
            String query = String.format(" (-(%s:(%s)) AND %s:(%d)) "
                    ,"sea_push_counter",seaPushCounter
                    ,"data_source",new Integer(ds.getDataSourceId().getId())
            );
            CrawlerUtils.deleteDocsByQuery(ds.getCollection(),query);
        }

        public CvCoreContainer getCores() {
            return cores;
        }

        public LdapDataSource getDs() {
            return ds;
        }

        public Long getDsId() {
            return dsId;
        }

        public String[] getEnvp() {
            return envp;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public CrawlLdap getLdapMEthod() {
            return ldapMEthod;
        }

        public String[] getReturnedAtts() {
            return returnedAtts;
        }

        public String getSeaPushCounter() {
            return seaPushCounter;
        }

        public List<GenericMetaInfo.NameValueMap> getSearchBaseList() {
            return searchBaseList;
        }

        /**
         * True only in RUNNING, so STARTING, STOPPING and finished states all count as not
         * running.
         */
        private boolean isProcessRunning(){
            return (jobStatus.jobState == CrawlStatus.JobState.RUNNING);
        }

        public boolean isValidationDone() {
            return validationDone;
        }

        public boolean isWait() {
            return wait;
        }

        @Override
        public void run() {
            // Becomes true only when the crawl returns without an exception and no stop was
            // requested, and only then does the finally block commit and flag old documents.
            boolean isSuccess = false;
            try {
                dsVAlidator = new LDAPDataSourcevalidator(config,ds);
                // dsId keeps its default 0 unless setDsId was called, so an unset id fails here;
                // the early return still passes through the finally block, where taskQueue is null
                // and isSuccess is false.
                if(cores == null || dsId<=0  || password == null || username == null ||domainController == null ){
                    // error response, return
                    setJobStatus(CrawlStatus.JobState.EXCEPTION,"Invalid input params to perform ldap push operation");
                    return;
                }
                setJobStatus(CrawlStatus.JobState.STARTING,"Starting validation and updating schema");
                try {
                    // A CvException is rethrown so that the outer catch records it with its error
                    // code, while any other validation failure is only logged and the crawl goes
                    // on.
                    dsVAlidator.validateBasicInputs(cores,ds,true);
                }
                catch (Exception ye1) {
                    if (ye1 instanceof CvException) {
                        throw ye1;
                    }

                    //continue anyway - we assume that the schema update will continue any way
                    log.error("could not create schema exception :" + ye1.getMessage());
                }

                // From here isProcessRunning reports true and getStatus answers RUNNING.
                setJobStatus(CrawlStatus.JobState.RUNNING,"");

                // A stop that arrives during validation skips the crawl entirely, and the finally
                // block then commits and marks the job STOPPED.
                if(!stopRequest)
                {
                    this.taskQueue  = new LdapSolrWrapper(collection,this.taskName,5);

                    taskQueue.setReturnedAtts(this.returnedAtts);

                    taskQueue.addSolrParams(params);
                    ldapMEthod = new CrawlLdap(searchFilter,searchBase,this.taskQueue,ds,cores);
                    String domain = ds.getString("domain");
                    String port = null;
                    // domain may have "hostname:port" syntax
                    if (domain.contains(":")){
                        String [] arr = domain.split(":");
                        domain= arr[0];
                        port = arr[1];
                    }
                    //read port from registry:
                    Integer tppmPort = CommonUtils.getIntValueFromRegistry("ldaptppm_" + domain );
                    if (tppmPort != null && tppmPort > 0){
                        domain = "localhost";
                        port = tppmPort.toString();
                    }
                    // Falls back to false when the property is missing or cannot be parsed as a
                    // boolean.
                    boolean isSecured = TryParse.bool(ds.getString(LdapDataSource.IS_SECURED_LDAP),false);

                    // A non-empty list crawls each listed base in turn; otherwise a single crawl
                    // runs with searchBase, which exec leaves null.
                    if (searchBaseList != null && searchBaseList.size() > 0){
                        //perform crawl in loop through the list
                        ldapMEthod.iterativeCrawl(domain,port,isSecured,searchBaseList);
                    } else {
                        //perform conventional crawl
                        ldapMEthod.Crawl(domain,port,isSecured,true);
                    }

                    // A stop raised while the crawl ran leaves isSuccess false, so the stop branch
                    // below handles the ending.
                    if(!stopRequest){
                        isSuccess = true;
                    }

                }
            }
            catch (Exception ye) {

                // setJobStatus drops this once a stop was requested, so a stopped crawl that then
                // fails still ends as STOPPED.
                setJobStatus(CrawlStatus.JobState.EXCEPTION, StackTraceUtil.getErrorMessage(ye));

                if (ye instanceof CvException) {
                    jobStatus.errCode = ((CvException) ye).getErrorCode();
                }

                log.error("Exception during running ldap crawl", ye);

            }
            finally {

                try{
                    if(taskQueue != null) {
                        // Runs on every exit from run(), including the early return and the
                        // exception path.
                        taskQueue.Dispose();
                    }
                    if(isSuccess){
                        if(!stopRequest){
                            //do a soft commit
                            //also mark old documents as deleted
                            doSoftCommit(ds);
                            // Documents are flagged deleted rather than removed, and only after a
                            // full, unstopped crawl, so a partial crawl never hides documents it
                            // did not reach.
                            updatePrevCrawlDocsToDeleted(ds);
                            setJobStatus(CrawlStatus.JobState.FINISHED,"No error returned, considering success");
                        }

                    }
                    // The stop path commits whatever was pushed so far but leaves older documents
                    // unflagged; STOPPED is the only state setJobStatus still accepts at this
                    // point.
                    if(stopRequest) {
                        // do a soft commit
                        doSoftCommit(ds);
                        setJobStatus(CrawlStatus.JobState.STOPPED, "crawl stopped");


                    }
                }
                catch (Exception ex){
                    // A failure in dispose, commit or flagging is only logged, so the job keeps
                    // whatever state it last had.
                    log.error("Error during task queue dispose ldapcrawl. Error {}",StackTraceUtil.getBriefErrorDetail(ex));
                }

            }
        }

        public void setCores(CvCoreContainer cores) {
            this.cores = cores;
        }

        public void setDomain(String domain) {
        }

        public void setDomainController(String domainController) {
            this.domainController = domainController;
        }

        public void setDs(LdapDataSource ds) {
            this.ds = ds;
        }

        public void setDsId(Long dsId) {
            this.dsId = dsId;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * Once stopRequest is set, every state except STOPPED is ignored, which keeps a failure or
         * FINISHED from overwriting the stop outcome.
         */
        private void setJobStatus(CrawlStatus.JobState state, String errorMsg) {
            //When the crawl is stopped, main status [crawl result, success or not] should not be modified
            if (stopRequest && !state.equals(CrawlStatus.JobState.STOPPED)) {
                return;
            }

            jobStatus.jobState = state;
            jobStatus.errorMsg = errorMsg;

            log.info(String.format("Setting state [%s] with message [%s] for datasource [%d]", jobStatus.jobState.toString(), jobStatus.errorMsg, dsId));
        }

        public void setLdapMEthod(CrawlLdap ldapMEthod) {
            this.ldapMEthod = ldapMEthod;
        }

        public void setParams(ModifiableSolrParams params) {
            this.params = params;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setReturnedAtts(String[] returnedAtts) {
            this.returnedAtts = returnedAtts;
        }

        public void setSeaPushCounter(String seaPushCounter) {
            this.seaPushCounter = seaPushCounter;
        }

        public void setSearchBase(String searchBase) {
            this.searchBase = searchBase;
        }

        public void setSearchBaseList(List<GenericMetaInfo.NameValueMap> searchBaseList) {
            this.searchBaseList = searchBaseList;
        }

        public void setSearchFilter(String searchFilter) {
            this.searchFilter = searchFilter;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setValidationDone(boolean validationDone) {
            this.validationDone = validationDone;
        }

        public void setWait(boolean wait) {
            this.wait = wait;
        }

        public void stopCrawl(){
            // Writes jobStatus directly instead of going through setJobStatus, because STOPPING is
            // not STOPPED and the guard would drop it after the flag is set.
            jobStatus.jobState = CrawlStatus.JobState.STOPPING;
            jobStatus.errorMsg = "Received Stop request";

            stopRequest = true;
            //Stop all other threads/processes
            if(dsVAlidator != null) {
                dsVAlidator.setStopFlag(true);
            }

            if(ldapMEthod != null) {
                ldapMEthod.setStopCrawl(true);
            }

        }

        /**
         * Finds this data source's documents that are neither from the current push nor already
         * deleted, fetching only contentid, and sends each one an atomic update that sets deleted
         * to true.
         */
        private void updatePrevCrawlDocsToDeleted(DataSource ds) {
            SolrClient solrClient = null;

            try{

                solrClient = new CvSolrClient();


                //find the docs not matching the current sea_push_counter of the datasource that are not yet marked deleted
                String docquery =  "-(sea_push_counter:"+ seaPushCounter +") AND -(deleted:true)";

                SolrQuery query = new SolrQuery();
                query.setQuery(docquery);
                query.set("fl", "contentid");
                query.addFilterQuery("data_source:" + ds.getId());
                // Integer.MAX_VALUE rows pulls every match in one response, so the whole list is
                // held in memory at once.
                query.setRows(Integer.MAX_VALUE);
                QueryResponse response = solrClient.query(ds.getCollection(),query);

                // mark the docs as deleted in the index instead of removing them
                SolrDocumentList list = response.getResults();
                for(SolrDocument doc : list)
                {
                    SolrInputDocument sdoc = new SolrInputDocument();
                    Map<String,Object> fieldModifier = new HashMap<String,Object>(1);

                    // The "set" modifier makes Solr treat this as an atomic update of the deleted
                    // field, while contentid identifies the document to change.
                    fieldModifier.put("set", true);
                    sdoc.addField("deleted", fieldModifier);
                    sdoc.addField("contentid", doc.getFieldValue("contentid"));
                    solrClient.add(ds.getCollection(), sdoc);
                }



            }catch (Exception ex){
                // An exception stops the loop, so documents after the failing one keep deleted
                // unset until a later successful crawl flags them.
                log.error("exception in atomic update method {}", StackTraceUtil.getBriefErrorDetail(ex));
            }
            finally {
                try {
                    solrClient.close();
                    log.info("ldap core atomic update complete..");
                }catch (IOException io){
                    log.error("error closing solrclient method: updatePrevCrawlDocsToDeleted details: {}",StackTraceUtil.getBriefErrorDetail(io));
                }
            }
        }


    }

    private static final Logger log = LoggerFactory.getLogger(LdapConnector.class);

    private CvCoreContainer cores;
    /**
     * Filled by setThread once a thread has started; entries are removed only by removeThread when
     * the flag is true and the thread has ended.
     */
    private Map<Long,LdapThread> executingThread = null;

    private CvConfig config;

    public LdapConnector(CvConfig config, CvCoreContainer cores) {
        this.config = config;
        this.cores = cores;


        executingThread = new HashMap<Long,LdapThread>();
    }

    /**
     * Synchronized on the connector, so a crawl thread that commits here waits for any connector
     * call in progress, and connector calls wait on the commit.
     */
    public synchronized void doSoftCommit(DataSource ds) {

        CrawlerUtils.doSoftCommit(ds.getCollection(),ds.getId());
    }


    protected synchronized LdapJobStatus exec(LdapDataSource ds) throws Exception {
        Long dsId = ds.getId();
        LdapJobStatus jobStatus = new LdapJobStatus();
        boolean wait = false;
        String searchBase = null;
        List<GenericMetaInfo.NameValueMap> searchBaseList = null;

        // domainController and domain both read the same "domain" property.
        String domainController= ds.getString("domain");
        String username=ds.getString("username");
        String domain = ds.getString("domain");
        String password = ds.getDecrytedPassword();
        String searchFilter = null;
        Gson gson = new Gson();
        // get the search base list from the datasource property
        Object colObj = ds.getProperty(LdapDataSource.SEARCH_BASE_LIST);
        String searchBaseListStr = null;
        if (colObj != null){
            if (colObj instanceof List) {
                searchBaseListStr = CvSolrCommonUtils.JsonHelper.getJsonString(colObj);
            } else {
                //pick string from the data source property.
                searchBaseListStr = ds.getString(LdapDataSource.SEARCH_BASE_LIST);
            }
            searchBaseList = gson.fromJson(searchBaseListStr, new TypeToken<ArrayList<GenericMetaInfo.NameValueMap>>(){}.getType());

        }


        // searchFilter is never assigned before this point, so every crawl uses this filter, which
        // matches entries that have both objectCategory and objectClass.
        if (CvSolrCommonUtils.StringNullOrWhiteSpace(searchFilter))
            searchFilter = "(&(objectCategory=*)(objectClass=*))";

        // Collection "hr" gives task name "hr_LdapCrawl".
        String taskName = ds.getCollection() + "_LdapCrawl";
        LdapThread th=new LdapThread(ds.getCollection(),taskName);

        // The password is passed on only together with a username, and run() rejects a null
        // username or password, so a data source lacking either ends in EXCEPTION.
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(username)) {
            th.setUsername(username);

            if (!CvSolrCommonUtils.StringNullOrWhiteSpace(password)) {
                th.setPassword(password);
            }
        }

        ModifiableSolrParams params = new ModifiableSolrParams();
        // Sent as a literal field on every pushed document and later used to tell this push's
        // documents apart from older ones.
        String seaPushCounter = Integer.toString(ds.getSeaPushCounter());

        params.add("update.chain", "cv-update-chain");

        params.add("fm.ds", String.valueOf(ds.getDataSourceId()));

        params.add("cv.literal.sea_push_counter", seaPushCounter);

        params.add("update.chain", "cv-update-chain");

        String jsonParam = ds.getLookupParamString();
        if (!CvSolrCommonUtils.StringNullOrWhiteSpace(jsonParam)) {
            params.add("lookupparams", jsonParam);
        }

        th.setDomainController(domainController);
        th.setSearchFilter(searchFilter);
        th.setSearchBase(searchBase);

        th.setDsId(dsId);
        th.setName(ds.getDisplayName());
        th.setDomain(domain);
        th.setWait(wait);

        th.setDs(ds);
        th.setParams(params);

        th.setSeaPushCounter(seaPushCounter);
        th.setCores(this.cores);

        th.setSearchBaseList(searchBaseList);

        //start the crawl thread and store it for later status and stop requests
        th.start();
        setThread(dsId, th);
        // The caller gets STARTING from this separate object; later states come from the thread's
        // own jobStatus through getStatus.
        jobStatus.jobState = CrawlStatus.JobState.STARTING;
        jobStatus.errorMsg = "Just spawned new thread.";

        return jobStatus;
    }

    /**
     * No registered thread gives EXCEPTION; a running thread gives RUNNING with no message; in any
     * other state the thread's state, message and error code are copied.
     */
    public synchronized LdapJobStatus getStatus(LdapDataSource ds) {
        String function = "ldapConnector:getStatus";
        LdapJobStatus jobStatus= new LdapJobStatus();
        try {
            Long dsId = ds.getId();
            LdapThread th=getThread(dsId);
            if(th==null){
                jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
                jobStatus.errorMsg = "Crawl controller doesnt exists, setting exception for ds " + dsId.toString();
            }
            else if(th.isProcessRunning()){
                jobStatus.jobState = CrawlStatus.JobState.RUNNING;
            }
            else {
                //return the job state set by executing threads
                jobStatus.jobState = th.jobStatus.jobState;
                jobStatus.errorMsg = th.jobStatus.errorMsg;
                jobStatus.errCode = th.jobStatus.errCode;
            }
        }
        catch (Exception e) {
            jobStatus.errorMsg = StackTraceUtil.getErrorMessage(e);
            jobStatus.jobState = CrawlStatus.JobState.EXCEPTION;
            log.error(function, e);
        }
        return jobStatus;
    }

    public synchronized LdapThread getThread(Long dsId) {
        LdapThread thread=null;
        if (executingThread.containsKey(dsId))
        {
            thread=executingThread.get(dsId);
        }
        return thread;
    }

    /**
     * False both when no thread is registered and when the registered one is in any state other
     * than RUNNING.
     */
    public synchronized boolean isProcessRunning(Long dsId) {

        LdapThread thread=null;


        if (executingThread.containsKey(dsId))
        {
            thread=executingThread.get(dsId);
            return thread.isProcessRunning();
        }
        return false;
    }

    public synchronized boolean isThreadExists(Long dsId) {
        return executingThread.containsKey(dsId);

    }

    /**
     * The entry is removed only when flag is true and the thread is no longer alive; a thread that
     * is still alive right after the interrupt keeps its entry.
     */
    public synchronized void removeThread(Long dsId, boolean flag) {
        if (executingThread.containsKey(dsId))
        {
            try {
                LdapThread th = executingThread.get(dsId);
                //interrupt the thread if it is still running
                if(th!=null && th.isAlive())
                {
                    th.interrupt();
                }
                //if thread is still alive, let it be there in shared memory to check the origin of the problem
                if(th!=null && !th.isAlive()&& flag)
                {
                    executingThread.remove(dsId);
                }
            }
            catch (Exception e) {
                log.warn(StackTraceUtil.getBriefErrorDetail(e));
            }
        }
    }

    public synchronized LdapJobStatus runCrawl(DataSource ds) throws Exception {
        LdapJobStatus retStatus = new LdapJobStatus();
        try {
            LdapThread th = null;
            Long dsId = ds.getId();
            th = getThread(dsId);

            // Any registered entry, even one whose thread has ended, makes the call fail, so a new
            // crawl for the id needs removeThread with flag true first; a data source that is not
            // an LdapDataSource gets an empty status back.
            if(th==null){

                if(ds instanceof LdapDataSource)
                {
                    //let the crawl run and getStatus return the current status
                    retStatus = exec((LdapDataSource) ds);

                }
            }
            else
            {
                throw new Exception(" Thread already running for the dsId: "+dsId);
            }
        }
        catch (Exception e) {
            log.warn(StackTraceUtil.getBriefErrorDetail(e));
            retStatus.jobState= CrawlStatus.JobState.EXCEPTION;
            retStatus.errorMsg = StackTraceUtil.getBriefErrorDetail(e);

        }
        return retStatus;
    }

    /**
     * Only raises the stop flags; the thread then finishes on its own path and ends as STOPPED,
     * and its entry stays registered.
     */
    public synchronized void setStopCrawl(Long dsId) {

        if (executingThread.containsKey(dsId))
        {
            try {
                LdapThread th = executingThread.get(dsId);
                th.stopCrawl();

            }
            catch (Exception e) {
                log.warn(StackTraceUtil.getBriefErrorDetail(e));
            }
        }

    }

    /**
     * Replaces any thread already stored under the same id.
     */
    public synchronized void setThread(Long dsId, LdapThread thread) {

        executingThread.put(dsId,thread);
    }




}
