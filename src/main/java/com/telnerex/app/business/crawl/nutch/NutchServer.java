/*
 * Holds the process-wide Nutch server URL and a health probe. On class load the static block
 * resolves the URL from the NUTCH_SERVER setting, falling back to a localhost default when the
 * setting is null or blank. healthCheck issues a GET and reports true only for a 200 reply whose
 * body is a JSON object containing the msg key NutchClient uses.
 */
package com.telnerex.app.business.crawl.nutch;

import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutchServer
{

	private static final Logger log = LoggerFactory.getLogger(NutchServer.class);
	
	/**
	 * Fallback used when NUTCH_SERVER is blank; server stays empty only until the static block
	 * runs.
	 */
	private static String DEFAULT_SERVER = "http://localhost:7733/nutch/cvcrawler";
	private static String server = "";
	
	/**
	 * Runs once on class load, so the setting is read before any static method of this class runs.
	 */
	static
	{
		setDefaultServer();
	}

	/**
	 * Returns the resolved URL, not the fallback constant; it equals DEFAULT_SERVER only when the
	 * setting was blank.
	 */
	public static String getDefaultServer()
	{
		return server;
	}

	public static boolean healthCheck(String url)
	{	
		boolean ishealthCheck = false;
		try
		{	
			ishealthCheck = Request.Get(url).execute().handleResponse(
		    new ResponseHandler<Boolean>() 
		    {
		        public Boolean handleResponse(HttpResponse response) throws IOException 
		        {
		        			boolean retVal = false;
		          		StatusLine statusLine = response.getStatusLine();
									HttpEntity entity = response.getEntity();
									// Only exactly 200 passes, so a 204 or 301 fails the probe,
									// even though NutchClient accepts any code below 300.
									if (statusLine.getStatusCode() != 200)
									{
										retVal = false;
										log.warn(String.format("URL-[%s],Status code [%d], message [%s]",url, statusLine.getStatusCode(), statusLine.getReasonPhrase() ));										
									}
									else if (entity == null) 
									{
										log.warn(String.format("URL-[%s],Response contains no content",url));
										retVal = false;
									}
									else
									{
										try
										{
											String entityRespString = EntityUtils.toString(entity);
											JsonObject respJsonObj = new JsonParser().parse(entityRespString).getAsJsonObject();
											// The body must be a JSON object containing the msg
											// key that NutchClient reads from job replies; the
											// key's value is not checked.
											if(respJsonObj.has(NutchClient.TaskEditOper.MESSAGE))
											{
												retVal = true;
											}									
											else
											{
												log.warn(String.format("Reponse [%s]",respJsonObj.toString()));	
												retVal = false;
											}
										}
										catch(Exception e)
										{
											log.warn(StackTraceUtil.getCompleteErrorDetail(e));
											retVal = false;
										}	
									}
			            return retVal;
		        }
		    });
		}
		catch (Exception e)
		{
			log.warn(StackTraceUtil.getBriefErrorDetail(e));
		}		
		return ishealthCheck;
	}

	/**
	 * Public, so it can be called again to re-read NUTCH_SERVER; each call replaces server.
	 */
	public static void setDefaultServer()
	{
		String value = null;
		{
			value = CvSolrCommonUtils.SettingProperties.getSettingString("NUTCH_SERVER");
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(value))
				server = DEFAULT_SERVER;
			else {
				server = value;
			}
		}
	}
}
