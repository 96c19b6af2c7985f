/*
 * Runs and tracks Data Import Handler crawls for JDBC data sources and keeps each collection's
 * import configuration and schema in step with those sources. defineJob registers a crawl state
 * with the shared job state manager, startJob hands the data source to the DIH client, and stopJob
 * only marks the job STOPPING and asks the client to stop. A daemon poller thread, started in the
 * constructor, later reads the client's status and moves each job to FINISHED, EXCEPTION or
 * STOPPED. Validate checks JDBC settings, then opens a real connection, reads one row's column
 * metadata and adds missing schema fields from it.
 */
package com.telnerex.app.business.crawl.dih;

import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.collection.datasource.DataSourceId;
import com.telnerex.app.business.crawl.CrawlId;
import com.telnerex.app.business.crawl.CrawlState;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerController;
import com.telnerex.app.business.crawl.CrawlerManager;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.crawl.DIHConfigurationManager;
import com.telnerex.app.business.crawl.DataSourceFactory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.exception.ErrorCodeMap;
import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.OperationType;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaFields;
import com.telnerex.solr.datasource.SolrConfigOperation;
import com.google.inject.Inject;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DIH-based crawler for JDBC data sources.
 */
public class DIHCrawlerController extends CrawlerController 
{
   
	
	/**
	 * Background loop shared with the controller through cc. It reads the job list from the
	 * controller's job state manager and polls the DIH client for every job that is RUNNING or
	 * STOPPING.
	 */
	private static class StatusPoller implements Runnable
    {
        private final DIHCrawlerController cc;
        private final long defaultWaitingTime = 5000;

        private StatusPoller(DIHCrawlerController cc)
        {
            this.cc = cc;
        }

        @Override
        public void run()
        {
            // The pause is 1500 ms while any job is registered and 5000 ms when the list is empty,
            // so idle controllers poll less often.
            long waitingTime=0;
            while (true)
            {
                List<CrawlState> jobList = cc.jobStateMgr.getJobStates();
                if(!CvSolrCommonUtils.CollectionNullOrEmpty(jobList)){
                	 waitingTime = 1500;
                }else{
                	 waitingTime = 5000;
                }
                try
                {
                    Thread.sleep(waitingTime);
                }
                catch (InterruptedException e)
                {
                }
                // Walks the list fetched before the sleep, so a job added during the pause is
                // first seen on the next pass.
                for (CrawlState job : jobList)
                {
                    JDBCDataSource ds = (JDBCDataSource) job.getDataSource();
                    if (job.getStatus().getState() != CrawlStatus.JobState.RUNNING && job.getStatus().getState() != CrawlStatus.JobState.STOPPING)
                    {
                        continue;
                    }
                    DIHStatus dihStatus = cc.dihClient.getStatus(ds);
                    log.debug(String.format("DataSource Id [%s] with Status [%s] and error [%s]",ds.getId(), dihStatus.getStatus().toString() ,dihStatus.getError()!=null?dihStatus.getError():"none"));
                    updateCrawlStatus(job, dihStatus,ds.getCollection());
                    job.getStatus().statusPoll(job.getStatus().getState(), ds);
                }
            }
        }

        /**
         * Copies DIH counters into the crawl status and then chooses the next job state from the
         * DIH status together with the current job state.
         */
        private void updateCrawlStatus(CrawlState state, DIHStatus dihStatus,String coreName)
        {
            CrawlStatus crawlStatus = state.getStatus();
            crawlStatus.setCounter(CrawlStatus.Counter.New, dihStatus.getDocsAdded());
            crawlStatus.setCounter(CrawlStatus.Counter.Deleted, dihStatus.getDocsDeleted());
            crawlStatus.setCounter(CrawlStatus.Counter.Failed, dihStatus.getDocsFailed());
            // Total counts added plus failed documents and leaves out deletions. For example, 90
            // added and 10 failed gives a Total of 100.
            crawlStatus.setCounter(CrawlStatus.Counter.Total, dihStatus.getDocsAdded() + dihStatus.getDocsFailed());
            // Found holds the document count of the target core rather than a DIH counter.
            crawlStatus.setCounter(CrawlStatus.Counter.Found,DSStatusResource.getCoreCount(coreName, null));
            
            log.debug("Updating job counters - " + crawlStatus.toString());
            // Any non-blank DIH error is recorded on every poll, whatever the DIH status is.
            if (!CvSolrCommonUtils.StringNullOrWhiteSpace(dihStatus.getError())) {
            	state.getStatus().setErrorCode(ErrorCodeMap.extract(dihStatus.getError()));
            	state.getStatus().setMessage(dihStatus.getError());
            }
            
            switch (dihStatus.getStatus())
            {
            // IDLE means the import has ended. A RUNNING job becomes FINISHED, and a STOPPING job
            // becomes STOPPED.
            case IDLE:
                if (crawlStatus.getState() == CrawlStatus.JobState.RUNNING){
                	CrawlStatus.JobState jobstate = CrawlStatus.JobState.FINISHED;
                	// A run counts as failed only when nothing was added and something failed.
                	// With 0 added and 3 failed the job is EXCEPTION with code 27, while 5 added
                	// and 3 failed still ends FINISHED.
                	if(dihStatus.getDocsAdded() == 0L && dihStatus.getDocsFailed() > 0L){
                		jobstate = CrawlStatus.JobState.EXCEPTION;
                	}
                	if(jobstate == CrawlStatus.JobState.EXCEPTION){
                		state.getStatus().setErrorCode(27);
                		state.getStatus().setMessage("All document failed processing");
                	}
                    state.getStatus().statusPoll(jobstate, null);
                    log.info("Marking DIH job as {}",jobstate.toString());
                }else if (crawlStatus.getState() == CrawlStatus.JobState.STOPPING) {
                	state.getStatus().setErrorCode(0);
                	state.getStatus().setMessage("Stopping the job");
                	state.getStatus().statusPoll(CrawlStatus.JobState.STOPPED, null);
                    log.info("Marking DIH job as stopped");
                }
                break;
            // A FAILED status on a job that was being stopped is reported as STOPPED with code 0,
            // not as an exception.
            case FAILED:
                if (crawlStatus.getState() == CrawlStatus.JobState.RUNNING)
                {
                    state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION, null);
                    log.info("Marking DIH job as failed");
                }else if (crawlStatus.getState() == CrawlStatus.JobState.STOPPING) {
                	state.getStatus().setErrorCode(0);
                	state.getStatus().setMessage("Stopping the job");
                	state.getStatus().statusPoll(CrawlStatus.JobState.STOPPED, null);
                    log.info("Marking DIH job as stopped");
                }
                break;
            // BUSY leaves the state unchanged so the job keeps being polled.
            case BUSY:
                break;
            default:
            	log.info("DIH job status - Unknown");
                break;
            }

            //stop the crawl once the max_docs limit is reached
            int maxDocs = state.getDataSource().getInt("max_docs");
            if (maxDocs <= 0) maxDocs = Integer.MAX_VALUE; //negative or zero means no limit
            // For example, with max_docs 100 and a Total of 100 the job is set to STOPPING. The
            // next IDLE or FAILED poll then turns it into STOPPED.
            if (crawlStatus.getState() == CrawlStatus.JobState.RUNNING && crawlStatus.getCounter(CrawlStatus.Counter.Total) >= maxDocs)
            {
            	log.info("Stopping crawl because maxDocs=" + maxDocs + " limit was reached or exceeded.");
            	state.getStatus().setState(CrawlStatus.JobState.STOPPING);
            	cc.dihClient.stopCrawl((JDBCDataSource) state.getDataSource());
            }
        }
    }

    /**
     * Shared by the poller, which has no logger of its own.
     */
    private static transient Logger log = LoggerFactory.getLogger(DIHCrawlerController.class);
    private CollectionManager cm;
    private DataSourceFactory dsFactory;
    private DIHClient dihClient;
    private StatusPoller poller;
    private CvCoreContainer cores;
    
    /**
     * Creates a forward-only, read-only statement with the given fetch size and row limit.
     */
    public static Statement createStatement(Connection c,int batchSize,int maxRows) throws SQLException
    {
    	final Statement statement = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        statement.setFetchSize(batchSize);
        statement.setMaxRows(maxRows);
        return statement;
    } 
    
    /**
     * Returns the first result set the query produces, skipping any leading update counts, or null
     * when it produces none.
     */
    public static ResultSet executeStatement(Statement statement,String query) throws SQLException {
    	boolean resultSetReturned = statement.execute(query); 
        return getNextResultSet(resultSetReturned, statement);
    }
    
    private static  ResultSet getNextResultSet(boolean initialResultSetAvailable, Statement statement) throws SQLException {
    	boolean resultSetAvailable = initialResultSetAvailable;

        // execute and getMoreResults return false for an update count, and JDBC marks the end of
        // results with false plus an update count of -1. The loop therefore stops either at a
        // result set or at that end marker.
        while (!resultSetAvailable && statement.getUpdateCount() != -1) {
            resultSetAvailable = statement.getMoreResults();
        }

        if (resultSetAvailable) {
            return statement.getResultSet();
        }
        return null;
    }
    
    /**
     * The poller thread is a daemon, so it does not keep the JVM alive. Each constructed
     * controller starts its own thread.
     */
    @Inject
    public DIHCrawlerController(CvCoreContainer cores,CollectionManager cm)
    {
        this.cm=cm;
    	this.cores=cores;	
        this.dihClient = new DIHClient(cores);
        this.poller = new StatusPoller(this);
        // The factory is given this controller while construction is still running. It runs after
        // dihClient is set but after the poller has been created.
        this.dsFactory = createDataSourceFactory();
        Thread pollerThread = new Thread(poller);
        pollerThread.setDaemon(true);
        pollerThread.start();
    }

    
    /**
     * Aborts a running crawl job.
     * @param id The crawl id.
     */
	@Override
	public void abortJob(CrawlId id) throws Exception {
		// Aborting is the same as stopping: a job that is not RUNNING is left as it is.
		stopJob(id);
	}
	
    protected DataSourceFactory createDataSourceFactory()
    {
        return new DIHDataSourceFactory(this);
    }
    
    
	/**
	 * Syncs the DIH configuration of the collection when the datasource is a JDBC datasource.
	 *
	 * @param ds                     Datasource object.
	 * @param crawlerManager         instance of crawler manager
	 * @throws Exception
	 */
	@Override
	public boolean CustomModification(DataSource ds, String collection, CrawlerManager crawlerManager, OperationType operation) throws Exception { 
		// Other data source types are left unchanged and reported as not modified.
		if (ds instanceof JDBCDataSource) {
			log.info("Datasource is instance of JDBCDataSource and will be synced now");
			return updateDihConfiguration(cm,cores, collection, crawlerManager,ds,operation);
		} 
		return false;
	} 
	

	/**
	 * @return  Crawl job id.
	 */
	@Override
	public CrawlId defineJob(DataSource ds) throws Exception {
		// The new state is registered with jobStateMgr, which makes it visible to the poller. It
		// is only polled once its status is RUNNING or STOPPING.
		assureNotClosing(ds.getCollection());
		DIHCrawlState state = new DIHCrawlState();
		state.init(ds, historyRecorder);
		jobStateMgr.add(state);
		return state.getId();
	}

	@Override
	public DataSourceFactory getDataSourceFactory() {
		return dsFactory;
	}

	
	
	/**
	 * Maps java.sql.Types codes to field type names, but only for type names the schema actually
	 * defines. BIGINT falls back to the schema's default type when "long" is missing. Other SQL
	 * types, and types whose Solr type is absent, get no entry. getSchemaField receives the
	 * default field type alongside this map.
	 */
	protected Map<Integer,String> getSqlToSolrFieldMap(IndexSchema ischema) throws Exception {
		Map<Integer, String> mapStruct = new HashMap<Integer, String>();
		List<String> fieldTypes = new  ArrayList<String>(ischema.getFieldTypes().keySet());
		String defaultField = SchemaConfBase.getDefaultFieldTypeName(ischema);
		
		if(SchemaConfBase.isFieldTypeValid("int", fieldTypes)){
			mapStruct.put(Types.INTEGER, "int");
			mapStruct.put(Types.SMALLINT, "int");
			mapStruct.put(Types.TINYINT, "int");
		}
		
		if(SchemaConfBase.isFieldTypeValid("long", fieldTypes)){
			mapStruct.put(Types.BIGINT, "long");
		}else{
			mapStruct.put(Types.BIGINT, defaultField);
		}
		
		if(SchemaConfBase.isFieldTypeValid("boolean", fieldTypes)){
			mapStruct.put(Types.BIT, "boolean");
			mapStruct.put(Types.BOOLEAN, "boolean");
		}
		
		if(SchemaConfBase.isFieldTypeValid("double", fieldTypes)){
			mapStruct.put(Types.DECIMAL, "double");
			mapStruct.put(Types.NUMERIC, "double");
		}
		
		final String STRING_FIELD_TYPE = "string";
		if(SchemaConfBase.isFieldTypeValid(STRING_FIELD_TYPE, fieldTypes)){
			// Date and time columns are mapped to "string", so their values are not indexed as
			// Solr dates.
			mapStruct.put(Types.DATE, STRING_FIELD_TYPE);
			mapStruct.put(Types.TIME, STRING_FIELD_TYPE);
			mapStruct.put(Types.TIMESTAMP, STRING_FIELD_TYPE);
		}
		
		return mapStruct;
		
	}
	
	/**
	 * Test-connects with the submitted JDBC settings, runs the select statement for one row, and
	 * adds schema fields for new columns. Failures are reported through resp with codes 1, 25, 26,
	 * 55 or a CvException's code. Validate reads the outcome from resp's error code, not from the
	 * return value, which is false on every path.
	 */
	private boolean PopulateMappingColumn(CvCoreContainer coreContainer, String coreName, Map<String, Object> m, ErrorObj resp ) {
		SolrCore core                  = null;
		ClassLoader classLoader        = null;
		IndexSchema idxSch             = null;		
		
		try {
			// The core is closed right after its class loader and latest schema are taken; only
			// those two objects are used afterwards.
			core = coreContainer.getCore(coreName);
			classLoader = core.getResourceLoader().getClassLoader();
			idxSch = core.getLatestSchema();
		} catch (Exception e) {
			resp.AddError(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
			return false;
		} finally {
			if(core != null){
				core.close();
			}
		}

		List<String> message = new ArrayList<String>();

		String driver     = (String) m.get("driver");
		String url        = (String) m.get("url");
		String username   = (String) m.get("username");
		String password   = CvSolrCommonUtils.CVDecrypt((String) m.get("password"));
		String select   = (String) m.get("sql_select_statement");
		if(password==null){
			password="";
		}
		Driver d  = null;
		try {
			// Loads the driver through the core's class loader, so the driver jar must be visible
			// to that core.
			d = (Driver) Class.forName(driver, true, classLoader).newInstance(); 
            
		} catch (Exception e) {
			resp.AddError(new ErrorObj(25, "unknown JDBC driver class name"));
			return false;
		}
		
		Properties props = new Properties();
		// Properties.setProperty throws a NullPointerException for a null value, so username must
		// be present.
		props.setProperty("user", username);
		props.setProperty("password", password);
		
		Connection conn    = null;
		boolean  isConnectionError = false;
		ResultSet rs = null;
		Statement stmt = null;
		try {    
			conn = d.connect(url, props);			
		} catch (SQLException ex) {			
			resp.AddError(new ErrorObj(26, "Could not create jdbc connection. Please recheck driver, URL, username and password. Database exception: " + ex.getMessage()));
			isConnectionError = true;
		}
		
		List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
		
		// When the connection fails, no fields are added and only error 26 is reported.
		if(conn != null && isConnectionError == false) {
			try {
				  stmt = createStatement(conn, 1, 1);
				  log.debug("Setting max number of rows to 1");
				  rs = executeStatement(stmt, select);
				  ResultSetMetaData rsmd = rs.getMetaData();
				  int columnCount = rsmd.getColumnCount();
				  
				  Map<Integer,String>  sqlTypeToSolrMap  =  getSqlToSolrFieldMap(idxSch);
				  String defaultField =  SchemaConfBase.getDefaultFieldTypeName(idxSch);
				  
				  // columns whose fields must be multivalued
				  List<String> splitByFields = new ArrayList<String>();
				  
				  // Columns listed under root_entity_fields become multivalued fields. Entries
				  // without a "column" key are ignored.
				  List<Map<String, String>> rootEntityField = m.containsKey("root_entity_fields")?(List<Map<String, String>>)m.get("root_entity_fields"):null;
				  if(rootEntityField !=null){
					  for (Map<String, String> splitPairs : rootEntityField) {
							if(splitPairs.containsKey("column")){
								splitByFields.add(splitPairs.get("column"));
							}
						}
				  }
				  
				  List<String> colNames = new ArrayList<String>();
				 
				  for(int i=1; i < columnCount + 1; i++ ){
					  String name        = rsmd.getColumnLabel(i);
					  // Every label goes into colNames, including ones skipped below, so the
					  // primary key check accepts any column returned by the query.
					  colNames.add(name);
					  if(CvSolrCommonUtils.StringNullOrWhiteSpace(name)){
						  String msg = "Column at index "+i+" doesnt have name.";
						  log.warn(msg);
						  message.add(msg);
						  continue;
					  }
					  if(!SchemaConfBase.isValidFieldName(name)){
						  String msg = "Column at index [%d] with name [%s] is not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
						  msg = String.format(msg, i,name);
						  log.warn(msg);
						  message.add(msg);
						  continue;
					  }
					  // Existing static fields are kept unchanged. A name matched only by a
					  // dynamic field still gets its own field.
					  if(idxSch.getFieldOrNull(name) != null && idxSch.isDynamicField(name) == false){
						  log.debug("Field name {} already exists",name);
						  continue;
					  }
					  CvSchemaField schField = this.getSchemaField(name, rsmd.getColumnType(i), sqlTypeToSolrMap, defaultField);
					  if(splitByFields.contains(name)){
						  schField.setMultiValued(true);
					  }
				      newFields.add(schField);
				  }
				  
				  String pk = (String)m.get("primary_key");
				  if(!CvSolrCommonUtils.StringNullOrWhiteSpace(pk) && !colNames.contains(pk)){
					  throw  new CvException(182, "Primary key does not match any column name in db");
				  }
				  
				  // Any skipped blank or invalid column name blocks the whole bulk add. Only error
				  // 55 is reported, listing every problem found.
				  if(message != null && !message.isEmpty()){
					  String msg = "Current query contains errors which needs to be rectified ";
					  resp.AddError(new ErrorObj(55,msg+" "+message));
					  log.warn(msg);
				  }else{
					  SchemaFields sch = new SchemaFields(config, coreContainer, coreName);
					  final ErrorObj err = sch.performSchemaFieldOperBulk(newFields);
					  resp.AddError(err);
				  }
			  } catch(CvException e){
				  resp.AddError(new ErrorObj(e.getErrorCode(),e.getErrorMessage()));
			  } catch (Exception ex) {
				 resp.AddError(new ErrorObj(1, StackTraceUtil.getErrorMessage(ex)));
				 log.warn(StackTraceUtil.getBriefErrorDetail(ex));
				
			  } finally {
				  try { if (rs != null) rs.close(); } catch (SQLException e) { }
				  try { if (stmt != null) stmt.close(); } catch (SQLException e) { }
				  // conn is non-null on this path because the block is only entered after a
				  // successful connect.
				  try { conn.close(); } catch (SQLException e) { }
			  }
		}
		return false;
	} 
	
	@Override
	public void reset(String collection,DataSourceId dsId) {
		// The data source id must parse as a long; otherwise a NumberFormatException is thrown.
		// Only a flag is set, so the next run of that source is full.
		dihClient.setNextTimeRunFullFlag(Long.parseLong(dsId.getId()));
	}

	@Override
	public void resetAll(String collection) {
		// Calls reset for every data source of the collection, including ones that are not JDBC.
		List<DataSource> datasources = cm.getDataSources(collection);
		for (DataSource dataSource : datasources) {
			reset(collection,dataSource.getDataSourceId());
		}
		
	}

	@Override
	public void startJob(CrawlId descrId) throws Exception {
		startJob(descrId, null);
	}
	
	@Override
	public void startJob(CrawlId crawlId, RequestParams reqParams) throws Exception {
	    log.info("Start job request received for datasource {}",crawlId.toString());
	    DIHCrawlState state = (DIHCrawlState) jobStateMgr.get(crawlId);
	    if (state == null)
	    {
	        throw new CvException(234,"Unknown job id: " + crawlId);
	    }
	    assureJobNotRunning(state);
	    assureNotClosing(state.getDataSource().getCollection());
	    refreshDatasource(state, cm);
	    state.getStatus().starting();
	    JDBCDataSource ds = (JDBCDataSource) state.getDataSource();
	    state.getStatus().statusPoll(state.getStatus().getState(), ds);
	    log.debug("Datasource {} : Before invoking crawl",crawlId.toString());
	    try {
	    DIHStatus dihStatus = dihClient.runCrawl(ds,reqParams);
	    // The job is marked running before the returned status is checked. A FAILED or null status
	    // then moves it straight to EXCEPTION with the DIH error as the message.
	    state.getStatus().running();
	    if (dihStatus != null && dihStatus.getStatus() != DIHStatus.Status.FAILED) {

	    	//updating "seaPushCounter" in datasource after starting the dih crawl
	    	ds.incrSeaPushCounter();
	    	cm.updateDataSource(ds.getCollection(), ds); // store the updated datasource
	    	log.info("updating datasource {} with incr pushcounter [{}]", ds.getId(), ds.getSeaPushCounter());


	    }else{
	    	String message = (dihStatus != null?(dihStatus.getError()):"Empty Dih Status");
	    	state.getStatus().setMessage(message);
	    	log.info("CrawlStatus is not running for datasource [{}].", ds.getId());
	        state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,ds);
	    }
	    }catch(CvException e){
	    	 state.getStatus().setMessage("something went wrong [" + e.getErrorMessage() + "]");
	    	 log.info(StackTraceUtil.getBriefErrorDetail(e));
	    	 log.info("CrawlStatus is not running for datasource [{}].", ds.getId());
		     state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,ds);
	    }catch(Exception e){
	   	 	 state.getStatus().setMessage("something went wrong [" + e.getMessage() + "]");
	   	 	 log.info(StackTraceUtil.getBriefErrorDetail(e));
	    	 log.info("CrawlStatus is not running for datasource [{}].", ds.getId());
		     state.getStatus().statusPoll(CrawlStatus.JobState.EXCEPTION,ds);
		}
	    log.info("Datasource {} job returned",crawlId.toString());
	}
	
	/**
	 * Stops a running crawl job
	 * @param id The crawl id
	 */
	@Override
	public void stopJob(CrawlId id) throws Exception {
	    CrawlState state = jobStateMgr.get(id);
	    if (state == null)
	    {
	        throw new CvException(234,"Unknown job id: " + id);
	    }

	    // Jobs not RUNNING, including ones already STOPPING, are ignored, so repeated stop
	    // requests are harmless.
	    if (state.getStatus().getState() != CrawlStatus.JobState.RUNNING)
	        return;
	    if (state instanceof DIHCrawlState)
	    {
	            JDBCDataSource ds = (JDBCDataSource) state.getDataSource();
	            // STOPPING is set before the client is asked to stop, so the poller reports the
	            // run's end as STOPPED instead of FINISHED or EXCEPTION.
	            state.getStatus().setState(CrawlStatus.JobState.STOPPING);
	            dihClient.stopCrawl(ds);
	    }
	}

	
	/**
	 * Rebuilds the full list of JDBC sources for the collection, syncs the DIH configuration from
	 * it, and reloads the core only when the sync changed something. For example, with sources A
	 * and B, modifying B syncs [A, new B], and deleting B syncs [A]. Failures come back as a
	 * RuntimeException.
	 */
	protected boolean updateDihConfiguration(CollectionManager cm,CvCoreContainer coreContainer, String collection, CrawlerManager crawlerManager,DataSource ds,OperationType operation) {
		
			List<JDBCDataSource> jdbcDataSources = new ArrayList<JDBCDataSource>();
			// the other JDBC data sources of the collection keep their handlers
			for (DataSource other : cm.getDataSources(collection)) {
				if (other instanceof JDBCDataSource && !other.getId().equals(ds.getId()))
					jdbcDataSources.add((JDBCDataSource) other);
			}
			// For any operation other than DELETE, the passed ds is used in place of the stored
			// copy with the same id.
			if (operation != OperationType.DELETE)
				jdbcDataSources.add((JDBCDataSource) ds);
			try{
				try {
					SolrConfigOperation solrConfig  = new SolrConfigOperation(config, coreContainer, collection);
					DIHConfigurationManager dihConfManager = new DIHConfigurationManager(solrConfig);
					boolean hasUpdated = dihConfManager.syncDataSources(jdbcDataSources);
					if (hasUpdated) {
						CoreCollections.reloadCore(collection, coreContainer);
					}
					return hasUpdated;
				} catch (Exception e) {
					throw new RuntimeException("Exception while reloading the core", e);
				}
			}catch(Throwable e){
				throw e;	
			}
					
		
	}
	
	@Override
	public List<ErrorObj> Validate(String coreName,Map<String, Object> inputCollection)  throws Exception{
		List<ErrorObj> errorObjList=new ArrayList<ErrorObj>();
		String type = (String) inputCollection.get("type");
		DataSource.Type dsType = DataSource.Type.GetEnum(type);
		
		String operationType = (String) inputCollection.get("operationtype");
		OperationType opType = OperationType.GetEnum(operationType);
		// Only JDBC types are checked. Other or unknown types return an empty list.
		if(dsType!=null &&JDBCDataSource.IsTypeOfJDBC(dsType)){
			if(opType==OperationType.MODIFY){
				// For MODIFY, a primary key error returns early and skips the connection checks.
				ErrorObj err=CrawlerUtils.pkValidation(inputCollection,cm,cores);
				if(err!=null){
					errorObjList.add(err);
				}
			}
			if(errorObjList.size()==0) {
				String driver = (String) inputCollection.get("driver");
				String url = (String) inputCollection.get("url");
				driver = (driver != null ? driver.trim() : driver);
				url = (url != null ? url.trim() : url);
				// Trimmed driver and URL values are written back into the caller's map, so the
				// stored data source gets the trimmed values.
				inputCollection.put("driver", driver);
				inputCollection.put("url", url);
				SolrCore core=null;
				try{
					core=cores.getCore(coreName);
			 		errorObjList = JDBCDataSourceValidator.validate(core, inputCollection);
			 	} catch (Exception e) {
					log.info(StackTraceUtil.getBriefErrorDetail(e));
				} finally{
					if(core!=null){
						core.close();
					}
					
				}
				if (errorObjList != null && !errorObjList.isEmpty()) {
					return errorObjList;
				} else {
					ErrorObj errorObj = new ErrorObj();
					// The live connection check runs only after static validation passes. It may
					// add schema fields to the core as part of validation.
					PopulateMappingColumn(cores, coreName, inputCollection,errorObj);
					if (errorObj.getErrorCode() > 0) {
						errorObjList.add(errorObj);
					}
				}
		}
		}
		return errorObjList;
	}

}
