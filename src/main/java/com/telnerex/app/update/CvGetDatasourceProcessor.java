/*
 * Solr update processor that, as it is built, looks up the data source named by the request's
 * "fm.ds" parameter and adds it to the response. For each added document it then may move
 * "content" to "ignored_content", rewrites "ErrorMessage" from the "ErrorCode" values, and passes
 * the command down the chain. The data source is read once in the constructor and kept in a field,
 * so every document in one request shares it. Error fields may hold plain values or an
 * atomic-update map, and both forms are handled.
 */
package com.telnerex.app.update;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.exception.ErrorCodeMap;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvGetDatasourceProcessor extends UpdateRequestProcessor
{
	
	private static final Logger log = LoggerFactory.getLogger(CvGetDatasourceProcessor.class);
	
	/**
	 * Field injection can only happen after the constructor returns, so doInit, which runs inside
	 * it, finds this null and fetches the manager from CvGuiceServletConfig instead.
	 */
	@Inject
	CollectionManager collectionMgr;
	
	SolrQueryRequest solrRequest;
	SolrQueryResponse solrResponse;
	
	/**
	 * Stays null when "fm.ds" is absent or no manager is found; processAdd then skips the content
	 * handling.
	 */
	private DataSource ds;

	public CvGetDatasourceProcessor(SolrQueryRequest solrRequest,
			SolrQueryResponse solrResponse, UpdateRequestProcessor next) {
		super(next);
		this.solrRequest = solrRequest;
		this.solrResponse = solrResponse;
		
		// Must follow the two assignments above, since doInit reads both the request and the
		// response.
		doInit();
	}

	private void doInit() {
		
		SolrParams params = solrRequest.getParams();
		// find necessary datasource configuration from request params
		if (params.get("fm.ds") != null) {
			String dsId = params.get("fm.ds");

			// get collmgr
			if(collectionMgr == null){				
				collectionMgr = CvGuiceServletConfig.getInstance(CollectionManager.class);
			}
			if (collectionMgr != null) {
				ds = collectionMgr.getDataSource(dsId);
				solrResponse.add("datasource", ds);
				log.debug("datasource info added to SolrQueryResponse");
			}
						
		}
	}


	/**
	 * Gets the array values from error fields.
	 *
	 * @param fieldName the field name
	 * @param doc the doc
	 * @return the array values from error fields
	 */
	private Object[] getArrayValuesFromErrorFields(String fieldName, SolrInputDocument doc){
		// Returns null when the field is absent. An atomic-update map such as {"set": ["a","b"]}
		// gives ["a","b"], a single non-list value v gives [v], and a plain field gives all its
		// values.
		Object[] array = null;
		Object fieldVal = doc.getFieldValue(fieldName);
		if(fieldVal!=null) {
			if( fieldVal instanceof HashMap) {
				@SuppressWarnings("unchecked")
				Map<String, Object> atomicUpdateMap = (Map<String, Object>)fieldVal;
				// An empty map throws here; mapErrorCodes catches it and leaves the document
				// unchanged.
				String key = atomicUpdateMap.keySet().iterator().next();
				Object val = atomicUpdateMap.get(key);
				if (val instanceof ArrayList){
					array = ((ArrayList<?>)val).toArray();
				}else{
					array = new Object[1];
					array[0] = val;
				}
			}else{
				array = doc.getFieldValues(fieldName).toArray();
			}
		}
		return array;
	}

	/**
	 * Map error codes with descriptions.
	 *
	 * @param doc the doc
	 */
	@SuppressWarnings("unchecked")
	private void mapErrorCodes(SolrInputDocument doc) {
		try{			
			Object[] errorCodes = getArrayValuesFromErrorFields("ErrorCode", doc);
			if(errorCodes!=null){
				Object[] errorMessages = getArrayValuesFromErrorFields("ErrorMessage", doc);				
				List<String> resultMessages = new ArrayList<String>();
				// Codes and messages pair by index: codes ["5", 7L] with messages ["success",
				// "disk full"] skip the first and map code 7 with "disk full". A code that is
				// neither a String nor a Long, or that cannot be parsed, aborts the whole mapping.
				for (int index = 0; index < errorCodes.length; index++) {
					Long errorCode=0L;
					if(errorCodes[index] instanceof String){
						errorCode = Long.parseLong((String)errorCodes[index]);
					}else{
						errorCode = (Long)errorCodes[index];
					}					
					if(errorMessages == null){
						resultMessages.add(ErrorCodeMap.getErrorMessageFromErrorCode(errorCode));
					}else{						
						// If a message is missing at this index or is null, the error is swallowed
						// and this code adds nothing.
						try{
							String errorMessage = (String)errorMessages[index];
							if(!errorMessage.equalsIgnoreCase("success") && !errorMessage.equalsIgnoreCase(""))
								resultMessages.add(ErrorCodeMap.getErrorMessageFromErrorCode(errorCode, errorMessage));
						}catch(Exception ex){
						}
					}
				}		
				// The operation key of an atomic-update map is kept, so the result is still
				// applied as that update; otherwise, or when the field was absent, a plain list is
				// set.
				Object errorMessageVal = doc.getFieldValue("ErrorMessage");
				if( errorMessageVal instanceof HashMap) {
					Map<String,Object> atomicUpdateMap = (Map<String,Object>)errorMessageVal;
					String key = atomicUpdateMap.keySet().iterator().next();	
					atomicUpdateMap.put(key, resultMessages);
					doc.setField("ErrorMessage",atomicUpdateMap);
				}else{
					doc.setField("ErrorMessage",resultMessages);
				}
			}
		}catch(Exception e){
			// On failure "ErrorMessage" is left as it was, and the document still goes on down the
			// chain.
			log.error("Exception while processing error codes {}", StackTraceUtil.getBriefErrorDetail(e));
		}
	}

	/** Processes the document during indexing.
	 * Intercepts the document being added to Solr.*/
	@Override
	public void processAdd(AddUpdateCommand cmd) throws IOException {
		SolrInputDocument doc = cmd.getSolrInputDocument();
		String dsType = null;
		Object isCAEnabledObject = null;

		// In SolrCloud the type and flag come from the request parameters, otherwise from the data
		// source; either way the check below still needs ds for "pushonlymetadata".
		if (CommonUtils.isSolrCloudSetup())
		{
			dsType = solrRequest.getParams().get("fm.dstype");
			isCAEnabledObject = solrRequest.getParams().get("iscaenabled");
		}
		else if (ds != null)
		{
			dsType = ds.getType();
			isCAEnabledObject = ds.getProperty("iscaenabled");
		}

		if (ds != null && DataSource.Type.file.name().equals(dsType)) {
			boolean isCAEnabled = false;
			if(isCAEnabledObject != null){
				isCAEnabled = TryParse.bool(isCAEnabledObject, false);
			}
			boolean pushOnlyMetaData = TryParse.bool(ds.getString("pushonlymetadata", "false"), false);

			// if both ca and push only metadata is enabled
			//  rename the content field as ignored_content
			if (isCAEnabled && pushOnlyMetaData) {
				// The value moves only when present; a field with a null value is just dropped.
				SolrInputField sf = doc.removeField("content");
				if(sf != null && sf.getValue() != null){
					doc.addField("ignored_content", sf.getValue());
				}
			}
		}
		
		// Runs for every document, whether or not a data source was found.
		mapErrorCodes(doc);
		
		super.processAdd(cmd);
	}
}
