/*
 * Runs Twitter crawls as Camel contexts. createContext checks the live-crawl limit and the
 * credentials, then builds a context for the data source and fills its custom properties: the
 * Twitter client object, the Solr target, and either a streaming keyword or a search keyword with
 * paging ids. It then starts either the live-stream route or the user-tweets and profile routes.
 * Per-source document counts and the context itself sit in a shared TwitterClient keyed by data
 * source id. A daemon poller started in the constructor wakes every 15 seconds to copy the counts
 * into each running or stopping job, finish or fail jobs and tear their contexts down, while
 * stopJob and the poller save maxId and sinceId back to the stored data source.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.crawl.camel.base.CVDefaultCamelContext;
import com.telnerex.crawl.camel.base.CamelClient;
import com.telnerex.crawl.camel.base.CamelCrawlerController;
import com.telnerex.crawl.camel.base.CamelDataSource;
import com.telnerex.crawl.camel.common.routes.CamelSolrRoutes;
import com.telnerex.crawl.camel.export.SolrExportFactory;
import com.telnerex.crawl.camel.twitter.routes.ExceptionHandler;
import com.telnerex.crawl.camel.twitter.routes.GetLiveTweets;
import com.telnerex.crawl.camel.twitter.routes.GetProfileDetails;
import com.telnerex.crawl.camel.twitter.routes.GetUserTweets;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.twitter.AbstractTwitterComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterCrawlerController extends CamelCrawlerController {

    private TwitterStatusPoller poller;
    private static transient Logger log = LoggerFactory.getLogger(TwitterCrawlerController.class);
        /**
         * Creates the data source factory and the shared TwitterClient before the poller, because
         * the poller's constructor reads the client. The poller runs as the Runnable of a separate
         * daemon thread, so it does not keep the JVM alive.
         */
        @Inject
        public TwitterCrawlerController(CoreCollections coreCollections, CollectionManager cm) {
            this.cm = cm;
            this.coreCollection = coreCollections;
            this.dsFactory = new TwitterDataSourceFactory(this);
            this.client = new TwitterClient();
            this.poller = new  TwitterStatusPoller(this);
            Thread t = new  Thread(poller);
            t.setDaemon(true);
            t.start();
        }
    /**
     * A live source gets only the streaming route. Any other source gets the user-tweets route and
     * the profile-details route, and createContext later sends the screen name to
     * direct:getProfileDetails.
     */
    private List<RouteBuilder> addSelectedRoute(TwitterDataSource ds) {
        List<RouteBuilder> routes = new ArrayList<RouteBuilder>();

            if(ds.getBoolean(TwitterDataSource.IS_LIVE,false)){
                routes.add(new GetLiveTweets());
            }else {
                routes.add(new GetUserTweets());
                routes.add(new GetProfileDetails());
            }

        return routes;
    }
    /**
     * Counts running jobs whose data source is live and fails the given job with code 521 once two
     * are found. Every job state is cast to TwitterDataSource, so each must hold one. Example:
     * with one live job running the count stops at 1 and the crawl goes on; a second running live
     * job makes it 2 and the method throws.
     */
    private void checkLiveCrawlsRunningCount(CrawlState state) throws CvException {
            int liveCrawls = 0;
            List<String> runningDatasourceNames = new ArrayList<>();
            for (CrawlState job : this.jobStateMgr.getJobStates()) {
                if(job.getStatus().getState()==CrawlStatus.JobState.RUNNING){
                    TwitterDataSource ds = (TwitterDataSource)job.getDataSource();
                    if(ds.getBoolean(TwitterDataSource.IS_LIVE)){
                        runningDatasourceNames.add(ds.getDisplayName());
                        liveCrawls = liveCrawls + 1;
                        // The check sits inside the loop, so it throws as soon as the second
                        // running live source is seen, and the message lists exactly those two
                        // display names.
                        if (liveCrawls >= 2) {
                            String errorMsg = String.join(", ", runningDatasourceNames);
                            state.getStatus().setErrorCode(521);
                            state.getStatus().setMessage(errorMsg);
                            // The job is switched to EXCEPTION before throwing, so the 521 code
                            // and the names are recorded on the status even though the exception
                            // propagates.
                            state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,state.getDataSource());
                            log.error("Already Two Live Crawls Running, Stopping the crawl");
                            throw new CvException(521,errorMsg);
                        }
                    }
                }
            }
    }
    /**
     * Builds and starts the crawl context for one job. The live-crawl limit and the credentials
     * are checked before any context exists, so those failures need no cleanup. The client
     * registers the context and its zeroed counters before the routes start, so the poller can
     * find them. Any failure after the context is created stops it and unregisters it through
     * releaseContext. Errors other than CvException are rethrown as CvException code 1 carrying
     * their localized message.
     */
    @Override
    protected void createContext(CrawlId crawlId) throws CvException {
        CrawlState state = jobStateMgr.get(crawlId);
        TwitterDataSource ds = (TwitterDataSource)state.getDataSource();
        CVDefaultCamelContext context = null;
        try {
            boolean isLiveCrawl=ds.getBoolean(TwitterDataSource.IS_LIVE,false);
            if(isLiveCrawl){
                checkLiveCrawlsRunningCount(state);
            }
            Twitter twitterObj = verifyTokensAndGetTwitterObj(state);

            // This is fixed at 5 for every Twitter crawl, overriding any stored value, and it is
            // set before initializeContext receives ds.
            ds.setProperty("max_threads",5);
            context = (CVDefaultCamelContext)initializeContext(ds);
            // The verified twitter4j client travels in the same custom-property map that later
            // carries solrExportObject, solrUrl, the keywords and crawlingProperties.
            context.getCustomProperties().put("twitterObject",twitterObj);
            context.setAllowUseOriginalMessage(false);
            // setSolrConfig must follow initializeContext, because it reads the collection global
            // option from the context.
            setTwitterAuth(context, ds);
            initializeClient(context,ds);
            setSolrConfig(context, ds);
            // A live crawl stores no crawlingProperties. The poller allows for this:
            // updateCrawlStatus tests isLive first, and the exception check tests for null.
            if(isLiveCrawl){
                context.getCustomProperties().put("streamingKeyword", ds.getString(TwitterDataSource.STREAMING_KEYWORD));
            }else{
                setUserDetails(context, ds);
                setProfileCrawlingProperties(context, ds);
            }
            if (context != null) {
                addRoutes(context, this.addSelectedRoute(ds), new ExceptionHandler(), new CamelSolrRoutes());
                log.info("Starting crawl");
                // The profile crawl is seeded only for non-live crawls and only when startContext
                // reports success; a live crawl is sent nothing here.
                if(startContext(context) && !isLiveCrawl){
                        sendDataToEndPoint(context,"direct:getProfileDetails",ds.getString(TwitterDataSource.SCREEN_NAME));
                }
            }
        } catch(CvException ce) {
            if (context != null) {
                releaseContext(context, ds.getId());
            }
            throw ce;
        } catch (Exception e) {
            log.error( "Error occured " +  StackTraceUtil.getStackTrace(e));
            if (context != null) {
                releaseContext(context, ds.getId());
            }
            throw new CvException(1, e.getLocalizedMessage());
        }
    }

    /**
     * Stops the context, then clears the counters and the registration only if the client still
     * maps this id to this exact context object, so a newer context registered under the same id
     * is left alone.
     */
    private void releaseContext(CVDefaultCamelContext context, Long dsId) {
        stopContext(context);
        TwitterClient client = (TwitterClient)this.client;
        if (client.getContext(dsId) == context) {
            client.removeProcessData(dsId);
            client.removeFailedData(dsId);
            client.removeContext(dsId);
        }
    }

    @Override
    protected CamelClient getCamelClient() {
        return client;
    }

    @Override
    public DataSourceFactory getDataSourceFactory() {
        return dsFactory;
    }
    /**
     * Parses the crawl id's string form as a long to find the counter. A non-numeric id throws
     * NumberFormatException, and an id with no counter yields null.
     */
    @Override
    public Long getFailedDocuments(CrawlId crawlId) {
        TwitterClient client = (TwitterClient)this.client;
        return client.getFailedDocs(Long.parseLong(crawlId.toString()));
    }
    @Override
    protected List<CvSchemaField> getSchemaFieldList(DataSource ds) {
        List<CvSchemaField> newFields = new ArrayList<>();
        newFields.addAll(TwitterManager.configObjects.getTweetsObj());
        newFields.addAll(TwitterManager.configObjects.getUsersObj());
        return newFields;
    }

    @Override
    public Long getSuccessDocuments(CrawlId crawlId) {
        TwitterClient client = (TwitterClient)this.client;
        return client.getProcessedDocs(Long.parseLong(crawlId.toString()));
    }

    /**
     * Registers the context under the data source id and resets both counters to zero, replacing
     * any values left over from an earlier run with that id. This must happen before any
     * addProcessedDocs or addFailedDocs call for the id.
     */
    private void initializeClient(CVDefaultCamelContext ctxt, TwitterDataSource ds) {
        log.debug("Initializing the Twitter Client");
        TwitterClient client = (TwitterClient)this.client;
        Long dsId = ds.getId();
        client.addContext(dsId, ctxt);
        client.initializeProcessedData(dsId,0L);
        client.initializeFailedData(dsId,0L);
    }

    /**
     * Seeds the paging window. An incremental source resumes from the maxId and sinceId that
     * updateTwitterCrawlerProperties stored, defaulting to Long.MAX_VALUE and 1; a full crawl
     * always uses Long.MAX_VALUE and 1. All three completion flags start false, and the poller
     * finishes the job only after all three become true.
     */
    private void setProfileCrawlingProperties(CVDefaultCamelContext context, TwitterDataSource ds) throws Exception {
        Long maxId;
        Long sinceId;
        boolean isIncremental = ds.getBoolean(TwitterDataSource.IS_INCREMENTAL, false);
        if(isIncremental){
            maxId = ds.getLong("maxId", Long.MAX_VALUE);
            sinceId = ds.getLong("sinceId", 1L);
        }else{
            maxId = Long.MAX_VALUE;
            sinceId = 1L;
        }
        TwitterCrawlerProperties crawlerProperties = new TwitterCrawlerProperties();
        crawlerProperties.setMaxId(maxId);
        crawlerProperties.setSinceId(sinceId);
        crawlerProperties.setTweetsCompleted(false);
        crawlerProperties.setFollowersCompleted(false);
        crawlerProperties.setFriendsCompleted(false);
        crawlerProperties.setIncremental(isIncremental);
        context.getCustomProperties().put("crawlingProperties", crawlerProperties);
    }

    private void setSolrConfig(CVDefaultCamelContext context, TwitterDataSource ds) throws CvException {
        String solrUrl = CommonUtils.getSolrUrl().replaceFirst("^(http://|https://)", "");
        solrUrl = solrUrl + "/" + context.getGlobalOption("collection");
        TwitterSolrExport solrExport = (TwitterSolrExport)SolrExportFactory.getInstance(ds.getCrawlerType());
        solrExport.setSeaPushCounter(ds.getSeaPushCounter());
        context.getCustomProperties().put("solrExportObject", solrExport);
        context.getCustomProperties().put("solrUrl", solrUrl);
    }

    /**
     * Gives the Camel twitter component the same credentials that verifyTokensAndGetTwitterObj
     * checked. The consumer key is used as stored, the consumer secret goes through CVDecrypt, and
     * both access-token parts go through CVDecryptChunks.
     */
    private void setTwitterAuth(CVDefaultCamelContext context, DataSource ds) {
        AbstractTwitterComponent tc = context.getComponent("twitter", AbstractTwitterComponent.class);
        tc.setConsumerKey(ds.getString(CamelDataSource.CONSUMER_KEY));
        tc.setConsumerSecret(CommonUtils.CVDecrypt(cvConfig, ds.getString(CamelDataSource.CONSUMER_SECRET)));
        tc.setAccessToken(HttpUtil.CVDecryptChunks(cvConfig, ds.getString(CamelDataSource.ACCESS_TOKEN)));
        tc.setAccessTokenSecret(HttpUtil.CVDecryptChunks(cvConfig, ds.getString(CamelDataSource.ACCESS_TOKEN_SECRET)));

    }

    /**
     * Builds a search query from the screen name, the optional since and until bounds, and the
     * hashtags joined with OR; trim removes the trailing space. For example, screen name acme with
     * no dates and tags #a and #b gives "from:acme #a OR #b". HASH_TAGS must hold a List, which
     * may be empty.
     */
    private void setUserDetails(CVDefaultCamelContext context, TwitterDataSource ds) {
        String userScreenName = ds.getString(TwitterDataSource.SCREEN_NAME, null);
        StringBuilder searchKeyWord = new StringBuilder("from:"+userScreenName+" ");
        if (!CommonUtils.StringNullOrWhiteSpace(ds.getString(TwitterDataSource.FROM_DATE, null))) {
            searchKeyWord.append("since:"+ds.getString(TwitterDataSource.FROM_DATE)+" ");
        }
        if (!CommonUtils.StringNullOrWhiteSpace(ds.getString(TwitterDataSource.TO_DATE, null))) {
            searchKeyWord.append("until:"+ds.getString(TwitterDataSource.TO_DATE)+" ");
        }
        List<String> hashTags=(List<String>)ds.getProperty(TwitterDataSource.HASH_TAGS);
        if(hashTags.size()>0){
            searchKeyWord.append(String.join(" OR ", hashTags));
        }
        context.getCustomProperties().put("searchKeyword", searchKeyWord.toString().trim());
    }

    @Override
    public void stopJob( CrawlId crawlId ) throws Exception {
        CrawlState state = jobStateMgr.get(crawlId);
        TwitterDataSource ds = (TwitterDataSource)state.getDataSource();
        Long dsId = ds.getId();
        CVDefaultCamelContext context = (CVDefaultCamelContext)this.client.getContext(dsId);
        if(context!=null){
            Map<String, Object> customProperties= context.getCustomProperties();
            TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties)customProperties.get("crawlingProperties");
            if(!ds.getBoolean(TwitterDataSource.IS_LIVE, false)){
                crawlerProperties.setMaxId(Long.MAX_VALUE);
                // An incremental crawl keeps the newest since id reached so far; a full crawl starts over.
                if(crawlerProperties.isIncremental()){
                    // When no newSinceId was recorded, the sinceId from the start of this run is
                    // kept.
                    if(crawlerProperties.getNewSinceId()!=null){
                        crawlerProperties.setSinceId(crawlerProperties.getNewSinceId());
                    }
                }else{
                    crawlerProperties.setSinceId(1L);
                }
                ds.updateTwitterCrawlerProperties(crawlerProperties);
                cm.updateDataSource(ds.getCollection(), ds);
            }
            // Counters and the registration are removed only after the base stop logic has run.
            super.defaultStopJob(crawlId);
            TwitterClient client = (TwitterClient)this.client;
            client.removeFailedData(dsId);
            client.removeProcessData(dsId);
            client.removeContext(dsId);
        }
    }
    /**
     * Builds a standalone twitter4j client from the decrypted keys and calls verifyCredentials, so
     * bad credentials fail before any context is built. A TwitterException with HTTP status 401
     * becomes code 522 and any other becomes code 1. Either way the job is set to EXCEPTION before
     * the CvException is thrown.
     */
    private Twitter verifyTokensAndGetTwitterObj(CrawlState state) throws CvException {
        try {
            TwitterDataSource ds = (TwitterDataSource)state.getDataSource();
            Twitter twitterObj = new TwitterFactory().getInstance();
            twitterObj.setOAuthConsumer(ds.getString(CamelDataSource.CONSUMER_KEY),
                    CommonUtils.CVDecrypt(cvConfig, ds.getString(CamelDataSource.CONSUMER_SECRET)));
            twitterObj.setOAuthAccessToken(new AccessToken(HttpUtil.CVDecryptChunks(cvConfig, ds.getString(CamelDataSource.ACCESS_TOKEN)),
                    HttpUtil.CVDecryptChunks(cvConfig, ds.getString(CamelDataSource.ACCESS_TOKEN_SECRET))));
            twitterObj.verifyCredentials();
            return twitterObj;
        } catch (TwitterException e) {
            int errorCode=1;
            if (e.getStatusCode() == 401) {
                errorCode=522;
            }
            state.getStatus().setErrorCode(errorCode);
            state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,state.getDataSource());
            log.error("Invalid Keys/Tokens");
            throw new CvException(errorCode,"Error with Tokens/Keys");
        }
    }

    /**
     * Although this class extends Thread, it is only used through run, as the Runnable of the
     * daemon thread that the controller's constructor starts.
     */
    private static class TwitterStatusPoller extends Thread {
        private final TwitterClient client;
        private final TwitterCrawlerController cc;
        private TwitterStatusPoller(TwitterCrawlerController cc) {
            this.cc = cc;
            this.client = (TwitterClient)cc.client;
        }
        @Override
        public void run() {
            // The loop never exits. An interrupt during the sleep is logged and the loop carries
            // on, and any exception in a pass is logged at the bottom so the next pass still runs.
            while (true) {
                try {
                    TimeUnit.SECONDS.sleep(15L);
                } catch (InterruptedException e) {
                    log.warn(StackTraceUtil.getBriefErrorDetail(e));
                }
                try {
                    for (CrawlState job : cc.jobStateMgr.getJobStates()) {
                        // STOPPING jobs are included so their counters keep updating and they can
                        // still reach FINISHED or EXCEPTION while the stop is in progress.
                        if (job.getStatus().getState() == CrawlStatus.JobState.RUNNING || job.getStatus().getState() == CrawlStatus.JobState.STOPPING) {
                            TwitterDataSource ds = (TwitterDataSource) job.getDataSource();
                            Long dsId = ds.getId();
                            CVDefaultCamelContext context = (CVDefaultCamelContext) client.getContext(dsId);
                            TwitterCrawlerProperties crawlerProperties = (TwitterCrawlerProperties) context.getCustomProperties().get("crawlingProperties");
                            updateCrawlStatus(job.getId(), ds,crawlerProperties);
                            // updateCrawlStatus may have just switched the job to FINISHED. The
                            // state is read again here so that a finished crawl has its paging ids
                            // saved and its context and counters dropped in the same pass.
                            if (job.getStatus().getState() == CrawlStatus.JobState.FINISHED) {
                                log.info("Finished Crawling");
                                ds.updateTwitterCrawlerProperties(crawlerProperties);
                                cc.cm.updateDataSource(ds.getCollection(), ds);
                                cc.stopContext(context);
                                client.removeProcessData(dsId);
                                client.removeFailedData(dsId);
                                client.removeContext(dsId);
                            }
                            // A flagged exception fails the job. Its code, and its message when
                            // that is not blank, go onto the status before the job is set to
                            // EXCEPTION and the context is torn down.
                            if(crawlerProperties!=null &&  crawlerProperties.isHasException()) {
                                job.getStatus().setErrorCode(crawlerProperties.getErrorCode());
                                if(!CommonUtils.StringNullOrWhiteSpace(crawlerProperties.getExceptionMessage())){
                                    job.getStatus().setMessage(crawlerProperties.getExceptionMessage());
                                }
                                job.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,ds);
                                cc.stopContext(context);
                                client.removeProcessData(dsId);
                                client.removeFailedData(dsId);
                                client.removeContext(dsId);
                            }
                            // Only jobs still RUNNING after the checks above are polled again with
                            // their current state; stopping, finished and failed jobs are not.
                            if(job.getStatus().getState() == CrawlStatus.JobState.RUNNING) {
                                job.getStatus().statusPoll(job.getStatus().getState(),ds);
                            }
                        }
                    }

                } catch (Exception e) {
                    log.error(StackTraceUtil.getBriefErrorDetail(e));
                }
            }
        }

        /**
         * Copies both counters into the job status, then marks a non-live job FINISHED only when
         * tweets, followers and friends are all complete. Errors are logged and swallowed so that
         * one bad job does not abort the poller's pass.
         */
        public void updateCrawlStatus(CrawlId crawlId, TwitterDataSource ds,TwitterCrawlerProperties crawlerProperties) {
            try {
                CrawlState state = cc.jobStateMgr.get(crawlId);
                state.getStatus().setCounter(CrawlStatus.Counter.New,cc.getSuccessDocuments(crawlId));
                state.getStatus().setCounter(CrawlStatus.Counter.Failed,cc.getFailedDocuments(crawlId));
                if(!ds.getBoolean("isLive", false) && crawlerProperties.isTweetsCompleted() && crawlerProperties.isFollowersCompleted()
                        && crawlerProperties.isFriendsCompleted()){
                    state.getStatus().statusPoll(CrawlStatus.JobState.FINISHED,ds);
                }
            }catch(Exception e){
                log.error("Exception while updating crawl status ",e);
            }
        }
    }
}
