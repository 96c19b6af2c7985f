/*
 * Maps request type names to BaseMetaInfo implementations and dispatches metadata requests to
 * them. The static initializer registers each built-in class in DEFAULT_BUILTIN_INFOS that can be
 * loaded, keyed by its lower-cased alias. getInfo looks up the request's type without regard to
 * case, obtains the implementation from the Guice configuration and returns its response.
 * getJdbcTypeName supplies the type-code-to-name table used by the JDBC implementation.
 */
package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.google.inject.Singleton;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MetaInfoFactory {
	
	public enum InfoTypes {
		jdbc,
		eloqua,
		salesforce,
		ldap,
		http,
		web,
		csv,
		twitter,
		facebook
	}

	private static final Logger log = LoggerFactory.getLogger(MetaInfoFactory.class);
	
	
	/**
	 * Keys are lower-cased aliases such as "jdbc", filled once by the static initializer.
	 */
	private static Map<String, Class<? extends BaseMetaInfo>> infoClasses = new HashMap<>();
	


	public static final String[][] DEFAULT_BUILTIN_INFOS = {
		{"com.telnerex.app.business.meta.JDBCInfoFetch", InfoTypes.jdbc.name()},
		{"com.telnerex.eloqua.crawl.EloquaMetaInfo", InfoTypes.eloqua.name()},
		{"com.telnerex.salesforce.crawl.SfMetaInfo", InfoTypes.salesforce.name()},
		{"com.telnerex.app.business.meta.LDAPMetaInfo", InfoTypes.ldap.name()},
		{"com.telnerex.app.business.crawl.http.HttpMetaInfo", InfoTypes.http.name()},
		{"com.telnerex.app.crawlers.crawler4j.Web4jMetaInfo", InfoTypes.web.name()},
		{"com.telnerex.app.business.meta.CSVMetaInfo", InfoTypes.csv.name()},
		{"com.telnerex.crawl.camel.twitter.TwitterMetaInfo", InfoTypes.twitter.name()},
		{"com.telnerex.crawl.camel.facebook.FacebookMetaInfo", InfoTypes.facebook.name()},
	};
	
	
	static {
		builtinInit();
	}
	
	private static void builtinInit() {
		for(int i=0; i<DEFAULT_BUILTIN_INFOS.length; i++) {
			String cls = DEFAULT_BUILTIN_INFOS[i][0];
			String alias = DEFAULT_BUILTIN_INFOS[i][1];
			// An alias already registered is skipped, so the first entry for an alias wins.
			if(infoClasses.containsKey(alias) || infoClasses.containsKey(cls))
				continue;
			try {
				Class clazz = Class.forName(cls);
				infoClasses.put(alias.toLowerCase(), clazz);
				log.info("Loaded '"+alias+"' built-in info preview.");
			} catch(ClassNotFoundException e) {
				log.warn("Built-in info '"+alias+"' ("+cls+") is missing: "+e.toString()+", ignoring...");
			}
		}
	}

	/**
	 * A null request or type fails with code 13, and an unregistered type with code 5. On success
	 * the implementation's response is returned as is, including any error it recorded.
	 */
	public static GenericMetaInfo getInfo(GenericMetaInfo inputInfo) {

		GenericMetaInfo response = new GenericMetaInfo();
		try {
			if (inputInfo == null || inputInfo.type == null) {
				throw new CvException(13, "Input request/type is empty");
			}
			
			if(!infoClasses.containsKey(inputInfo.type.toLowerCase())){
				throw new CvException(5, "Input type info is not defined. Type: "+inputInfo.type);
			}
			
			BaseMetaInfo metaInfo = CvGuiceServletConfig.getInstance(infoClasses.get(inputInfo.type.toLowerCase()));
			response = metaInfo.getInfo(inputInfo);
			
		} catch (CvException e) {
			response.error = new ErrorObj(e.getErrorCode(), StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info:", e);
		} catch (Exception e) {
			response.error = new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info:", e);
		}

		
		return response;
	}

	/**
	 * Reads every public field of java.sql.Types by reflection and maps its integer value to its
	 * name, for example 4 to "INTEGER". A new map is built on each call.
	 */
	public static HashMap<Integer, String> getJdbcTypeName() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		Field[] fields = Types.class.getFields();
	    for (int i = 0; i < fields.length; i++) {
	        try {
	            String name = fields[i].getName();
	            Integer value = (Integer) fields[i].get(null);
	            map.put(value, name);
	        } catch (IllegalAccessException e) {
	        }
	    }
	    return map;
	  }
}
