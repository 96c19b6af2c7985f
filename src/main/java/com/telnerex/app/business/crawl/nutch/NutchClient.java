/*
 * Drives crawl jobs on a remote Nutch server over HTTP with one request per operation. runCrawl
 * sends a PUT to start a crawl, stopCrawl and cleanIndex share one POST that differs only in its
 * action, deleteCrawl sends a DELETE and getCrawlStatus a GET. Every operation first reads the
 * server URL from the WebDataSource, and all except getCrawlStatus also require
 * NutchServer.healthCheck to pass before sending. Each reply goes through handleHttpResponse into
 * a ResultResp and is then mapped onto a fresh NutchJobStatus; exceptions are caught and turned
 * into a status carrying the error text. The public operations are synchronized on the client, so
 * one instance handles one request at a time.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.app.business.crawl.CrawlStatus.JobState;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutchClient 
{
	/**
	 * Outcome of one HTTP exchange as filled by handleHttpResponse. An errorCode of 0 means
	 * response holds the parsed JSON object. Any positive errorCode means response is null and
	 * errorMsg explains why.
	 */
	public class ResultResp
	{
		public JsonObject response;
		public int errorCode;
		public String errorMsg;
	}	
	/**
	 * Keys read from the JSON reply to the delete, stop, clean and start requests;
	 * NutchServer.healthCheck also relies on MESSAGE.
	 */
	public class TaskEditOper
	{
		public static final String TIME_TAKEN="timeTaken";
		public static final String SUCCESS="success";
		public static final String MESSAGE="msg";
		
	}
	/**
	 * Keys and numeric codes read from the reply to getCrawlStatus; the codes are the case labels
	 * of its switch, so they must stay compile-time constants.
	 */
	public class GetStatusConsts
	{
		public static final String TIME_TAKEN="timeTaken";
		public static final String SUCCESS="success";
		public static final String MESSAGE="msg";
		public static final String STATUS="status";
		public static final int STATUS_RUNNING = 0;
		public static final int STATUS_COMPLETED_SUCCESSFULLY = 1;
		public static final int STATUS_FAILED = 2;
		public static final int STATUS_COMPLETED_UNKOWN = 3;
		public static final int STATUS_NOT_CREATED = 4;
	}
 private static final Logger log = LoggerFactory.getLogger(NutchClient.class);   
 
 public NutchClient()
 {
 		
 }

	/**
	 * Sends the same request as stopCrawl but with action clean; only this path sets statusFlag to
	 * true on success.
	 */
	public synchronized NutchJobStatus cleanIndex(WebDataSource ds) 
	{
		return postCrawlOption(ds, true);
	}

	/**
	 * Reports its outcome mainly through statusFlag. The success and failure branches for a parsed
	 * reply set the flag but leave jobState at its UNKNOWN default, while an HTTP-level error sets
	 * jobState to EXCEPTION and leaves the flag false.
	 */
	public synchronized NutchJobStatus deleteCrawl(WebDataSource ds)
	{
		NutchJobStatus jobStatus = new NutchJobStatus();
		try
		{		
			String serverURL = ds.getNutchServer();
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(serverURL) )
			{
				jobStatus.message = "Nutch server is not populated";
				log.warn("**ERROR:  Nutch server is not populated***");
				jobStatus.statusFlag = false;
			}
			else if(!NutchServer.healthCheck(serverURL))
			{
				jobStatus.message = "Current Nutch Server is not valid. Server:"+serverURL;
				log.warn("**ERROR:  "+jobStatus.message + "***");
				jobStatus.statusFlag = false;		
			}
			else 
			{
				String crawlId = ds.getCrawlID();	
				// Both taskName and crawlID carry the data source's crawl id. The DELETE has no
				// body, so all input, including clean=true, travels in the query string.
				URI uri = new URIBuilder()
				  		  .setPath(serverURL)
				  		  .addParameter("taskName", crawlId)
				  		  .addParameter("crawlID", crawlId)
				  		  .addParameter("clean", "true")
				  		  .build();
				String deleteUrl = uri.toString();
				log.info("Delete request: "+deleteUrl);		
				
				// The handler converts any status, missing body or parse error into a ResultResp
				// instead of throwing.
				ResultResp result = Request.Delete(deleteUrl).execute().handleResponse(new ResponseHandler<ResultResp>() 
				{
				public ResultResp handleResponse(HttpResponse response) throws IOException 
				{
					return handleHttpResponse(response);
				}
				});
				if(result.errorCode>0)
				{
					jobStatus.message = "Error during job submission .Message:"+result.errorMsg;
					jobStatus.jobState = JobState.EXCEPTION;
				}
				else
				{
					JsonObject respJsonObj = result.response;
					// A missing success key counts as failure, and a missing msg key gets a
					// placeholder text rather than null.
					boolean success = respJsonObj.has(TaskEditOper.SUCCESS)?respJsonObj.get(TaskEditOper.SUCCESS).getAsBoolean():false;
					String message = respJsonObj.has(TaskEditOper.MESSAGE)?respJsonObj.get(TaskEditOper.MESSAGE).getAsString():" Response doesnt have message object";
					if(success)
					{
						jobStatus.message = "Job returned success. message : " + message;
						jobStatus.statusFlag = true;
					}
					else
					{
						jobStatus.message = "Job failed to create and run. message : " + message;	
						jobStatus.statusFlag = false;
					}
					log.info(jobStatus.message);
				}				
			}
		}
		catch(Exception e)
		{
			jobStatus.message = StackTraceUtil.getErrorMessage(e);
			jobStatus.statusFlag = false;
			log.warn(StackTraceUtil.getBriefErrorDetail(e));		
		}
		return jobStatus;
	}

	
	/**
	 * Unlike the other operations this one skips the health check. An unreachable server therefore
	 * surfaces as an exception from the request and ends in the EXCEPTION state through the catch
	 * block.
	 */
	public synchronized NutchJobStatus getCrawlStatus(WebDataSource ds)
	{
		NutchJobStatus jobStatus = new NutchJobStatus();
		try
		{			
			String serverURL = ds.getNutchServer();
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(serverURL) )
			{
				jobStatus.message = "Nutch server is not populated";
				log.warn("**ERROR:  Nutch server is not populated***");
				jobStatus.jobState = JobState.EXCEPTION;				
			}
			else
			{
				String crawlId = ds.getCrawlID();	
				String geturl = String.format("%s?%s=%s", serverURL,"taskName",crawlId);
				ResultResp result = Request.Get(geturl).execute().handleResponse(new ResponseHandler<ResultResp>() 
				{
				public ResultResp handleResponse(HttpResponse response) throws IOException 
				{
					return handleHttpResponse(response);
				}
				});
				if(result.errorCode>0)
				{
					jobStatus.message = "Job response was not returned empty.Message:"+result.errorMsg;
					jobStatus.jobState = JobState.EXCEPTION;
				}
				else
				{
					JsonObject respJsonObj = result.response;
					// A reply without a status key yields -1, which matches no case and lands in
					// default with state UNKNOWN.
					int status = respJsonObj.has(GetStatusConsts.STATUS)?respJsonObj.get(GetStatusConsts.STATUS).getAsInt():-1;
					
					String message = respJsonObj.has(GetStatusConsts.MESSAGE)?respJsonObj.get(GetStatusConsts.MESSAGE).getAsString():"Message not returned";
					// Only STATUS_FAILED maps to EXCEPTION. Unknown-completion and not-created
					// both map to UNKNOWN, so they differ only in the message. For example, status
					// 1 gives FINISHED.
					switch(status)
					{
						case GetStatusConsts.STATUS_RUNNING:
							jobStatus.message = "Job returned running. message : " + message;
							jobStatus.jobState = JobState.RUNNING;
							break;
						case GetStatusConsts.STATUS_COMPLETED_SUCCESSFULLY:
							jobStatus.message = "Job completed successfully. message : " + message;
							jobStatus.jobState = JobState.FINISHED;
							break;
						case GetStatusConsts.STATUS_FAILED:
							jobStatus.message = "Job returned failed. " + message;
							jobStatus.jobState = JobState.EXCEPTION;
							break;
						case GetStatusConsts.STATUS_COMPLETED_UNKOWN:
							jobStatus.message = "Status retuened is unknown. " + message;
							jobStatus.jobState = JobState.UNKNOWN;
							break;	
						case GetStatusConsts.STATUS_NOT_CREATED:
							jobStatus.message = "Input crawlId was not created. " + message;
							jobStatus.jobState = JobState.UNKNOWN;
							break;
						default:
							jobStatus.message = "Response retruned unknown status. " + message;	
							jobStatus.jobState = JobState.UNKNOWN;
							break;						
					}
				}
				// Runs for every reply, including HTTP errors; jobState is never null here because
				// NutchJobStatus starts at UNKNOWN.
				log.info(String.format("TaskName:[%s] returned with status [%s] and message [%s]", crawlId, jobStatus.jobState.toString(),jobStatus.message));
			}
		}
		catch(Exception e)
		{
			jobStatus.message = StackTraceUtil.getErrorMessage(e);
			jobStatus.jobState = JobState.EXCEPTION;
			log.warn(StackTraceUtil.getBriefErrorDetail(e));		
		}
		return jobStatus;		
	}

	/**
	 * Not synchronized itself, but every caller in this class invokes it from inside a
	 * synchronized operation. It never throws, and callers only test errorCode > 0 to detect
	 * failure.
	 */
	public ResultResp handleHttpResponse(HttpResponse response) 
	{
		ResultResp resp = new ResultResp();
		try
		{
			StatusLine statusLine = response.getStatusLine();
			HttpEntity entity = response.getEntity();
			// Redirects count as errors too. Any code from 300 up becomes errorCode with its
			// reason phrase, so a 404 gives errorCode 404 and a 302 gives 302.
			if (statusLine.getStatusCode() >= 300) 
			{
				resp.errorCode = statusLine.getStatusCode();
				resp.errorMsg = statusLine.getReasonPhrase();
				log.warn(String.format("Errorcode: %d, error message: %s ",resp.errorCode, resp.errorMsg));				
			}		
			else if(entity == null)
			{
				// 142 is a local marker, not an HTTP code; any positive value reads as failure to
				// the callers.
				resp.errorCode = 142;
				resp.errorMsg = "Response contains no content";
				log.warn(resp.errorMsg);	
			}
			else
			{
				String entityRespString = EntityUtils.toString(entity);
				log.info("Entity response : " + entityRespString);
				// A body that parses to anything other than a JSON object makes getAsJsonObject
				// throw. The catch then sets errorCode 1, so errorCode 0 always comes with a
				// non-null response.
				resp.response = new JsonParser().parse(entityRespString).getAsJsonObject();
			}
		}
		catch(Exception e)
		{
			log.warn(StackTraceUtil.getBriefErrorDetail(e));
			resp.errorCode = 1;
			resp.errorMsg = StackTraceUtil.getErrorMessage(e);
		}
		
		return resp;		
	}

	/**
	 * Shared body of stopCrawl and cleanIndex. isClean picks the action string and decides whether
	 * statusFlag is raised on success.
	 */
	private synchronized NutchJobStatus postCrawlOption(WebDataSource ds, boolean isClean) 
	{
		NutchJobStatus jobStatus = new NutchJobStatus();
		try
		{			
			String serverURL = ds.getNutchServer();
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(serverURL))
			{
				jobStatus.message = "Nutch server is not populated";
				log.warn("**ERROR:  Nutch server is not populated***");
				jobStatus.jobState = JobState.EXCEPTION;				
			}
			else if(!NutchServer.healthCheck(serverURL))
			{
				jobStatus.message = "Current Nutch Server is not valid. Server:"+serverURL;
				log.warn("**ERROR:  "+jobStatus.message + "***");
				jobStatus.jobState = JobState.EXCEPTION;					
			}
			else
			{
				String action = "stop";
				if(isClean)
				{
					action = "clean";
				}
				String crawlId = ds.getCrawlID();
				Map<String, Object> dataModel = new HashMap<String, Object>();
				dataModel.put("taskName", crawlId);
				dataModel.put("crawlID", crawlId);
				dataModel.put("action", action);
				// The JSON body carries taskName and crawlID, both set to the crawl id, plus
				// action. Stopping crawl id web_12 sends taskName web_12, crawlID web_12 and
				// action stop, with key order following HashMap iteration.
				StringEntity se = new StringEntity(new Gson().toJson(dataModel));
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));				
				ResultResp result = Request.Post(serverURL).body(se).execute().handleResponse(new ResponseHandler<ResultResp>() 
				{
				public ResultResp handleResponse(HttpResponse response) throws IOException 
				{
					return handleHttpResponse(response);
				}
				});
				if(result.errorCode>0)
				{
					jobStatus.message = "Error during job submission .Message:"+result.errorMsg;
					jobStatus.jobState = JobState.EXCEPTION;
				}
				else
				{
					JsonObject respJsonObj = result.response;
					boolean success = respJsonObj.has(TaskEditOper.SUCCESS)?respJsonObj.get(TaskEditOper.SUCCESS).getAsBoolean():false;
					String message = respJsonObj.has(TaskEditOper.MESSAGE)?respJsonObj.get(TaskEditOper.MESSAGE).getAsString():" Response doesnt have message object";
					if(success)
					{
						jobStatus.message = "Job returned success. message : " + message;
						// Both stop and clean report STOPPED on success; a successful stop leaves
						// statusFlag false.
						jobStatus.jobState = JobState.STOPPED;
						if(isClean)
						{
							jobStatus.statusFlag = true;
						}
					}
					else
					{
						jobStatus.message = "Job failed to create and run. message : " + message;	
						jobStatus.jobState = JobState.EXCEPTION;
					}
				}
				log.info(jobStatus.message);
			}
		}
		catch(Exception e)
		{
			jobStatus.message = StackTraceUtil.getErrorMessage(e);
			jobStatus.jobState = JobState.EXCEPTION;			
			log.warn(StackTraceUtil.getBriefErrorDetail(e));		
		}
		return jobStatus;
	}
	
	
	
	/**
	 * The suppression covers the raw Map.class conversion of additionalOptions below. Success
	 * means the server accepted the task, giving RUNNING, not that crawling finished.
	 */
	@SuppressWarnings("unchecked")
	public synchronized NutchJobStatus runCrawl(WebDataSource ds, boolean isUpdated)
	{
		NutchJobStatus jobStatus = new NutchJobStatus();
		try
		{			
			String serverURL = ds.getNutchServer();
			String collection = ds.getCollection();
			// Checks run in order: server URL, server health, then collection. A blank collection
			// is reported only once the server has passed the probe.
			if(CvSolrCommonUtils.StringNullOrWhiteSpace(serverURL))
			{
				jobStatus.message = "Nutch server is not populated";
				log.warn("**ERROR:  Nutch server is not populated***");
				jobStatus.jobState = JobState.EXCEPTION;				
			}
			else if(!NutchServer.healthCheck(serverURL))
			{
				jobStatus.message = "Current Nutch Server is not valid. Server:"+serverURL;
				log.warn("**ERROR:  "+jobStatus.message + "***");
				jobStatus.jobState = JobState.EXCEPTION;					
			}
			else if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection))
			{
				jobStatus.message = "SolrURL couldnt be populated for the current collection "+collection;
				log.warn("**ERROR:  "+jobStatus.message + " ***");
				jobStatus.jobState = JobState.EXCEPTION;
				
			}
			else 
			{
				Map<String, Object> dataModel = new HashMap<String, Object>();
				String crawlId = ds.getCrawlID();
				// crawlDepth falls back to 5 when the data source has no value for it.
				int crawlDepth = ds.getInt("crawlDepth", 5);
				dataModel.put("collection", collection);
				dataModel.put("taskName", crawlId);
				dataModel.put("crawlID", crawlId);
				dataModel.put("updateDirectly", true);	
				dataModel.put("urls", ds.getURLs());
				dataModel.put("startTask", true);
				// Exactly one of deleteIfExist or reuseIfExist is sent, chosen by isUpdated.
				if(isUpdated)
				{
					dataModel.put("deleteIfExist", true);
				}
				else
				{
					dataModel.put("reuseIfExist", true);
				}
				dataModel.put("crawlDepth", crawlDepth);
				
				// Path lists are sent only when non-empty, so the key is absent rather than
				// holding an empty array.
				List<String> includePaths = ds.customIncludePath();  
				if(includePaths!=null&&!includePaths.isEmpty())
					dataModel.put("includePaths", includePaths);
				List<String> excludePaths = ds.customExcludePath();				
        if(excludePaths!=null&&!excludePaths.isEmpty())
        	dataModel.put("excludePaths", excludePaths);

 				// additionalOptions must be a JSON object held as a String. A non-String value
 				// fails the cast and, like malformed JSON, is caught below and gives EXCEPTION.
 				Object jsonObj = ds.getProperty("additionalOptions");
 				if(jsonObj!=null)
				{
 					Map<String, Object> map = new HashMap<String, Object>();
					if (jsonObj != null) 
					{
						Gson gson = new Gson();
						map = gson.fromJson((String) jsonObj, Map.class);
						
					}
					
					if(map!=null&&!map.isEmpty())
					{
						// Entries are copied over the fields set above, so an option such as
						// crawlDepth or urls replaces the computed value. solrindexParams is set
						// afterwards and cannot be overridden this way.
						for(Iterator<Map.Entry<String,Object>> iterator = map.entrySet().iterator(); iterator.hasNext();) 
						{
	            Map.Entry<String,Object> e = iterator.next();
	            String key = e.getKey();
	            Object value = e.getValue();
	            dataModel.put(key, value);
	          }	
					}
				}
								
				
        // With data source id 42 the value is fm.ds=42&update.chain=cv-update-chain.
        String solrIndexParam = String.format("fm.ds=%s&update.chain=cv-update-chain", ds.getDataSourceId().toString());
				dataModel.put("solrindexParams", solrIndexParam);
				String jsonString =  new Gson().toJson(dataModel);
				log.info("Input request: "+jsonString);	
				StringEntity se = new StringEntity(jsonString);
				se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));				
				ResultResp result = Request.Put(serverURL).body(se).execute().handleResponse(new ResponseHandler<ResultResp>() 
				{
				public ResultResp handleResponse(HttpResponse response) throws IOException 
				{
					return handleHttpResponse(response);
				}
				});
				if(result.errorCode>0)
				{
					jobStatus.message = "Error during job submission .Message:"+result.errorMsg;
					jobStatus.jobState = JobState.EXCEPTION;
				}
				else
				{
					JsonObject respJsonObj = result.response;
					boolean success = respJsonObj.has(TaskEditOper.SUCCESS)?respJsonObj.get(TaskEditOper.SUCCESS).getAsBoolean():false;
					String message = respJsonObj.has(TaskEditOper.MESSAGE)?respJsonObj.get(TaskEditOper.MESSAGE).getAsString():" Response doesnt have message object";
					if(success)
					{
						jobStatus.message = "Job returned success. message : " + message;
						jobStatus.jobState = JobState.RUNNING;
					}
					else
					{
						jobStatus.message = "Job failed to create and run. message : " + message;	
						jobStatus.jobState = JobState.EXCEPTION;
					}					
				}
				// Logged at warn level for every outcome, including success.
				log.warn(String.format("TaskName:[%s] returned with status [%s] and message [%s]", crawlId, jobStatus.jobState.toString(),jobStatus.message));
			}
		}
		catch(Exception e)
		{
			jobStatus.message = StackTraceUtil.getErrorMessage(e);
			jobStatus.jobState = JobState.EXCEPTION;
			log.warn(StackTraceUtil.getBriefErrorDetail(e));		
		}
		return jobStatus;
	}

	
	/**
	 * Sends the same POST as cleanIndex with action stop; success gives STOPPED with statusFlag
	 * left false.
	 */
	public synchronized NutchJobStatus stopCrawl(WebDataSource ds)
	{
		return postCrawlOption(ds, false);
	}

}
