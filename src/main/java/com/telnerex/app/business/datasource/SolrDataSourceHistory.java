package com.telnerex.app.business.datasource;

import com.telnerex.app.business.history.DataSourceHistory;
import com.telnerex.app.utils.HttpUtil;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.TryParse;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One shared instance, so the initialized flag and the unfinished-document update are shared by
 * every caller.
 */
@Singleton
public class SolrDataSourceHistory implements DataSourceHistory
{
	private static Logger log = LoggerFactory.getLogger(SolrDataSourceHistory.class);
	private DataSourceSolrQuery query;
	private boolean initiailzed = false;

	public SolrDataSourceHistory(){
		query = new DataSourceSolrQuery();
	}
	/*
	 * Adds or updates the history
	 * jobIdStr         - JobId of datasource which is a unique one
	 * info             - Fields and Value to be Updated
	 */
	@Override
	public void addHistory(String jobIdStr, HashMap<String, Object> info) {
		// When Solr cannot be reached, the history is dropped without an error being logged.
		if(initialize() == true){
		// Check whether job id is valid, if not, then no need to proceed
		if(jobIdStr == null || jobIdStr.isEmpty()){
			log.error("Input datasource job id is invalid, couldnt add to history. Value : " + jobIdStr);
			return;
		}
		// Call the method to Update the datasource history details
		query.addOrUpdateHistoryRecorder(jobIdStr, info);
		log.debug("Added/Updated history for jobId : " + jobIdStr);
			}
	}

	/*
	 * Fetch and return the history from SOLR
	 * datasourceIdStr    - Datasource Id which is unique One
	 * count              - Number of records that need to be returned
	 */
	@Override
	public List<Map<String, Object>> getHistory(String datasourceIdStr, int count) {
		// Response of the method
		List<Map<String, Object>> response = null;
		// Returns null when Solr cannot be reached or the id does not parse.
		if(initialize() == true){
		// Validate the datasource Id before processing
		int datasourceId = TryParse.integer(datasourceIdStr, -1);
		if(datasourceId == -1){
			log.error("Input datasource id is invalid, couldnt fetch the history. Value : " + datasourceIdStr);
			return response;
		}
		// Call the method to fetch datasource history
		response = query.getDatasourceHistory(datasourceId,  count);
		}
		// Return the response
		return response;
	}
	
	@Override
	public Map<String, Object> getHistoryByJobId(String JobId) {
		// Response of the method
		List<Map<String, Object>> response = null;
		// Returns null when not initialized, the id is blank, or the match count is not exactly
		// one.
		if(initialize() == true){
		// Validate the datasource JobId before processing
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(JobId)){
			log.error("Input JobId is invalid, couldnt fetch the history. Value : " + JobId);
		} else {
			// Call the method to fetch datasource history
			response = query.getDatasourceHistoryByJobId(JobId);
		}
		}
		// Zero matches and several matches both give null, never a partial pick.
		if ((response == null) || (response.size() != 1)) {
			return null;
		}
		// Return the response
		return response.get(0);
	}
	
	@Override
	public List<Map<String, Object>> getHistoryByJobIdAndType(String jobId, String jobType) {
		// Response of the method
		List<Map<String, Object>> response = null;
		// Returns null when not initialized or when either argument is blank.
		if(initialize() == true){
		// Validate the datasource JobId before processing
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(jobId)){
			log.error("Input JobId is invalid, couldnt fetch the history. Value : " + jobId);
		} else if (CvSolrCommonUtils.StringNullOrWhiteSpace(jobType)){
			log.error("Input jobType is invalid, couldnt fetch the history. Value : " + jobType);
		} else {
			// Call the method to fetch datasource history
			response = query.getDatasourceHistoryByJobIdAndType(jobId, jobType);
		}
		}
		// Return the response
		return response;
	}
	
	/**
	 * Only after Solr answers a ping are unfinished documents updated and the flag set. Any
	 * exception leaves the flag false, so the next call retries. Synchronized so that concurrent
	 * first calls cannot both run the update.
	 */
	public synchronized Boolean initialize() {
		if(initiailzed == false){
			try {
				if(HttpUtil.pingCheck(CommonUtils.getSolrUrl())){
					query.updateUnfinishedDocStatus();
					initiailzed = true;
				}
			}catch (Exception e) {
				// ignored
			}
		}
		return initiailzed;
	}
	@Override
	public void save()
	{}
}
