/*
 * Performs core and schema administration chosen by the "type" parameter. Create, delete and clear
 * go through the CoreCollections singleton; schema reads and field changes go through an injected
 * CoreSchema; the core list comes from the injected core container. Create and delete also update
 * the injected CollectionManager, but only when the operation reports no error. Each result is
 * serialized to JSON and written to the response writer, or error text is written if an exception
 * occurs.
 */
package com.telnerex.app.delegator;

import com.telnerex.app.bean.CvCore;
import com.telnerex.app.bean.CvGetCoreResp;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.enumconsts.RequestType;
import com.telnerex.common.CvSchema;
import com.telnerex.common.util.CvSolrCommonUtils.JsonHelper;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.Collection;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.CoreOperationReq;
import com.telnerex.solr.datasource.CoreOperationResp;
import com.telnerex.solr.datasource.CoreSchema;
import com.telnerex.solr.datasource.FieldOperationResp;
import com.telnerex.solr.util.StringUtils;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.solr.core.SolrCore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingDelegator extends BaseDelegator {

	private final static Logger log = LoggerFactory.getLogger(SettingDelegator.class);
	
	 /**
	  * DelegatorFactory calls this constructor directly with new and passes its CvConfig.
	  */
	 @Inject
	    public SettingDelegator(CvConfig config) {
	    }
	 
	 @Override
	    public Object GetResponse(HttpServletRequest request,
	            HttpServletResponse response, Injector injector) {

	        Object obj = null;
	        String outputString = "";
	        PrintWriter out  = null;
	        try {
        	 	// As in the crawl delegator, the writer is taken first so that later exceptions
        	 	// can still be written out. If this call fails, nothing is written.
        	 	out = response.getWriter();
	            String requesttype = request.getParameter("type");

	            RequestType reqType = RequestType.GetEnum(requesttype);
	            if (reqType.equals(RequestType.UNKNOWN)) {
	                response.setContentType("text/plain");
	                response.setHeader("X-Content-Type-Options", "nosniff");
	                outputString = "Invalid request, input " + requesttype;
	                log.info(outputString);
	            } else
	            {
	                if (reqType.equals(RequestType.CREATECORE)) 
	                {
	                    String coreName = request.getParameter("corename");
	                    String templateName = request.getParameter("template");
	                    String configSetName = request.getParameter("configSet");
	                    // Four request parameters, corename, template, configSet and
	                    // copyConfigSet, fill a CREATE request. None of them is checked here
	                    // before createNewCore runs.
	                    Boolean copyConfigSet = StringUtils.getBoolean(request.getParameter("copyConfigSet"));
	                    CoreOperationReq req = new CoreOperationReq();
	                    req.setCoreName(coreName);
	                    req.setTemplateName(templateName);
	                    req.setConfigSetName(configSetName);
	                    req.setCopyConfigSet(copyConfigSet);
	                    req.setOperationType(CoreOperationReq.OperationType.CREATE);
	                    CoreCollections collections=CoreCollections.getInstance();
	                    // The collection manager is fetched before the core is created, but it is
	                    // used only after the creation succeeds.
	                    CollectionManager cm = injector.getInstance(CollectionManager.class);
	                    CoreOperationResp resp = collections.createNewCore(req);
	                    // Success means either no error object or an error code of 0. Only then is
	                    // a Collection for the core name recorded, so a failed create leaves the
	                    // collection manager unchanged. The response is serialized in both cases,
	                    // so the client still sees the error object.
	                    if(resp.getErrorObj()==null || resp.getErrorObj().getErrorCode()==0)
	                    {
	                    	Collection collection = new Collection(coreName);
	                    	cm.updateCollection(collection);
	                    }
	                    outputString = JsonHelper.getJsonString(resp);
	                }else if (reqType.equals(RequestType.GETSCHEMAFIELDS)) 
	                {
	                    String coreName = request.getParameter("corename");
	                    CoreSchema coreSchema=injector.getInstance(CoreSchema.class);
	                    // Both boolean flags are passed as false to getSchema for this read-only
	                    // field listing.
	                    CvSchema resp = coreSchema.getSchema(coreName, false, false);
	                    outputString = JsonHelper.getJsonString(resp);
	                }
	                else if (reqType.equals(RequestType.DELETECORE)) 
	                {
	                    String coreName = request.getParameter("corename");
	                    Boolean deleteDataDir=StringUtils.getBoolean(request.getParameter("deleteDataDir"),Boolean.TRUE);
	                    CoreOperationReq req = new CoreOperationReq();
	                    req.setCoreName(coreName);
	                    req.setOperationType(CoreOperationReq.OperationType.DELETE);
	                    req.setDeleteDataDir(deleteDataDir);
	                    CoreCollections collections=CoreCollections.getInstance();
	                    CollectionManager cm = injector.getInstance(CollectionManager.class);
	                    CoreOperationResp resp = collections.deleteCore(req);
	                    // Uses the same success test as creation, so a failed delete keeps the
	                    // collection record in the manager.
	                    if(resp.getErrorObj()==null || resp.getErrorObj().getErrorCode()==0)
	                    {
	                    	cm.removeCollection(new Collection(coreName));
	                    }
	                    outputString = JsonHelper.getJsonString(resp);
	                }else if (reqType.equals(RequestType.CLEARCORE))
	                {
	                    String coreName = request.getParameter("corename");
	                    CoreCollections collections=CoreCollections.getInstance();
	                    // clearCore receives null as its second argument, and no
	                    // collection-manager update follows a clear.
	                    CoreOperationResp resp = collections.clearCore(coreName, null);
	                    outputString = JsonHelper.getJsonString(resp);
	                }else if (reqType.equals(RequestType.GETCORES))
	                {
	                    CvCoreContainer cores = injector.getInstance(CvCoreContainer.class);
	                    List<CvCore> list = new ArrayList<>();
	                    // Every core name is listed, but a document count is filled in only for
	                    // loaded cores. Unloaded cores appear with just their name.
	                    for (String coreName : cores.getAllCoreNames()) {
	                        CvCore cvCore = new CvCore();
	                        cvCore.setCoreName(coreName);
	                        if (cores.isLoaded(coreName)) {
	                            // getCore is opened in try-with-resources, so SolrCore.close
	                            // releases the reference once the count is read. Without it, the
	                            // core's reference count would stay raised.
	                            try (SolrCore core = cores.getCore(coreName)) {
	                                // withSearcher borrows a searcher for the lambda and releases
	                                // it afterwards. The int from numDocs is widened to long for
	                                // setTotalDocs.
	                                cvCore.setTotalDocs(core.withSearcher(searcher -> (long) searcher.numDocs()));
	                            }
	                        }
	                        list.add(cvCore);
	                    }
	                    CvGetCoreResp resp = new CvGetCoreResp();
	                    resp.setCores(list);
	                    outputString = JsonHelper.getJsonString(resp);
	                }else if (reqType.equals(RequestType.SCHEMAFIELD)) 
	                {
	                    // Unlike the other settings branches, this one takes its whole input from
	                    // the JSON "object" parameter instead of "corename".
	                    String jsonObj = request.getParameter("object");
	                    FieldOperationResp resp = null;
	                    Map<String, Object> map =JsonHelper.getMapStringObject(jsonObj);
	                    //check operation type that need to be performed and perform desired operation
	                    CoreSchema coreSchema=injector.getInstance(CoreSchema.class);
	                    resp = coreSchema.performSchemaFieldOperation(map);
	                    
	                    outputString = JsonHelper.getJsonString(resp);
	                }
	                
	            	log.debug("Response : {}", outputString);
	            }

	        } catch (Exception e) {
	            // Any exception becomes the error text written to the client. The brief log detail
	            // is passed 8 here, while CrawlDelegator passes 15.
	            outputString = StackTraceUtil.getErrorMessage(e);
	            log.warn(StackTraceUtil.getBriefErrorDetail(e, 8));
	        }	
	        // One println and close cover both the success path and the error path. obj is never
	        // assigned, so null is always returned.
	        if(out!=null)
	        {
	        	out.println(outputString);
	        	out.close();
	        }
	        return obj;
	    }

}
