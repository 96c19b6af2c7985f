/*
 * Loads facebook.conf from the classpath once, at class initialization, into confObj, which the
 * controller and metadata code read for reading fields, field maps, split settings and schemas.
 * readingProperty maps each record type to its keys. getReadingObj turns a config field array into
 * a facebook4j Reading.
 */
package com.telnerex.crawl.camel.facebook;

import facebook4j.Reading;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookManager {
	private  static String configName = "/com/telnerex/crawl/camel/facebook/conf/facebook.conf";
	private static transient Logger log = LoggerFactory.getLogger(FacebookManager.class);
	public static JSONObject confObj;
	public static int FACEBOOK_READING_LIMIT = 100 ;
	public static int FACEBOOK_READING_START_OFFSET = 0;
	/**
	 * Each row holds the data source property name, the key of the type's object in confObj, and
	 * the custom property keys for its field map and split array.
	 */
	public static String[][] readingProperty = {{FacebookDataSource.pageProperties,"pageObj", "pageField","pageSplit"},
												{FacebookDataSource.postProperties,"postObj", "postField","postSplit"},
												{FacebookDataSource.userProperties,"userObj", "userField","userSplit"},
												{FacebookDataSource.eventProperties,"eventObj", "eventField","eventSplit"},
												{FacebookDataSource.photoProperties,"photoObj", "photoField","photoSplit"},
												{FacebookDataSource.videoProperties,"videoObj", "videoField","videoSplit"},
												{FacebookDataSource.albumProperties,"albumObj", "albumField","albumSplit"}
												};
	
	static {
		// Lines are joined without separators. A read failure is only logged, and confObj is then
		// parsed from whatever text was collected, so the result depends on how much of the file
		// was read.
		InputStream iStream = FacebookManager.class.getResourceAsStream(configName);
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			String line = null;
			br = new BufferedReader(new InputStreamReader(iStream));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		}catch(Exception e) {
			log.error("Exeption while reading facebook config ", e);
		}finally {
			if(br != null)
				try {
					br.close();
				} catch (Exception e) {
					log.error("Exeption while reading facebook config ", e);
				}
		}
		confObj = new JSONObject(sb.toString());
	}
	/**
	 * Requests the listed fields. The limit of 100 applies to every object key except "pageObj"
	 * and "userObj", which stay unlimited; for example, "postObj" gets a limit of 100.
	 */
	public static Reading getReadingObj(JSONArray arrayObj, String objString){
		Reading obj = (new Reading()).fields(FacebookManager.getStrings(arrayObj));
		if(!objString.equals("pageObj") && !objString.equals("userObj"))
			obj.limit(FACEBOOK_READING_LIMIT);
		return obj;
	}
	/**
	 * Copies the array in order. getString throws if an element is not a string.
	 */
	public static String[] getStrings(JSONArray strArray) { 
		String[] list = new String[strArray.length()]; 
		for(int i=0;i<strArray.length();i++) 
			list[i]=strArray.getString(i);
		return list; 
	}
}
