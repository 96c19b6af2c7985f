/*
 * Lists the class names of JDBC Driver implementations found through ServiceLoader. With a
 * "corename", the search uses that core's class loader; without one but with "newcore" set to
 * true, it uses a temporary URLClassLoader over every .jar in the shared lib directory, closed
 * when done. A static initializer creates the configured lib home directory when the class loads.
 * Exceptions are logged, and the names collected so far are returned.
 */
package com.telnerex.app.business.api;

import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.google.inject.Inject;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCDriverManager {

	// Class Logger
	private static transient Logger log = LoggerFactory.getLogger(JDBCDriverManager.class);
	
	static {

		// home directory
		File libHome = null;

		// if lib home directory does not exist, then create it
		if (!(libHome = new File(CvSolrConstants.CV_SOLR_CONF_LIB_HOME)).exists())
		{
			// The mkdirs result is only logged; a failure does not stop the class from loading.
			boolean success = libHome.mkdirs();
			log.info( "Creating jdbc home directory " + CvSolrConstants.CV_SOLR_CONF_LIB_HOME + ", with status " + success);
		}
	}
	
	private CvCoreContainer cores;
	
	@Inject
	public JDBCDriverManager(CvCoreContainer cores) 
	{
		this.cores = cores;
	}
	
	/**
	 * Null or empty input, a blank core name without "newcore" true, and an unknown core all give
	 * an empty list.
	 */
	public List<String> retrieveJdbcDriver(Map<String, Object> inputCollection) 
	{
		
		List<String> classes = new ArrayList<String>();
		
		try {
			String msg = null;
			if (inputCollection == null || inputCollection.isEmpty()) {
				msg = "Input collection is null or empty";
				log.error(msg);
	
			} else {
				
				String coreName = (String) inputCollection.get("corename");
				if(CvSolrCommonUtils.StringNullOrWhiteSpace(coreName))
				{
					// "newcore" must be a String that Boolean.parseBoolean reads as true, case
					// ignored; any other type fails the cast and lands in the catch below.
					if(inputCollection.get("newcore") != null && Boolean.parseBoolean((String) inputCollection.get("newcore")))
					{
			            File dependencyDirectory = new File(CvSolrConstants.CV_SHARED_LIB_HOME);
			    		// listFiles returns null when the directory is missing, so the loop then
			    		// throws a NullPointerException that the catch logs, giving an empty list.
			    		File[] files = dependencyDirectory.listFiles();
			    		ArrayList<URL> urls = new ArrayList<URL>();
						
						for(int i=0; i < files.length; i++) 
							if(files[i].getName().endsWith(".jar")) 
								urls.add(files[i].toURL());
						
			    		// Without an explicit parent, this loader delegates to the system class
			    		// loader, so drivers already on the application class path are listed as
			    		// well.
			    		URLClassLoader classLoader = URLClassLoader.newInstance(urls.toArray(new URL[urls.size()]));
						try {
							ServiceLoader<Driver> driversLoader = ServiceLoader.load(Driver.class, classLoader);
							for (Driver driver : driversLoader) 
				        		classes.add(driver.getClass().getCanonicalName());
						} finally {
							// Closing in finally releases the jar files even when iteration fails;
							// the names are already copied as strings.
							classLoader.close();
						}
						
			    		log.info("loaded {} drivers for new core from JDBCDriverManager", classes.size());
					}
					
				} else {
					
					ClassLoader solrClassLoader = CoreCollections.getClassLoader(cores, coreName);
					if (solrClassLoader != null){
			    		ServiceLoader<Driver> driversLoader = ServiceLoader.load(Driver.class, solrClassLoader);
			        	for (Driver driver : driversLoader) 
			        		classes.add(driver.getClass().getCanonicalName());
					} else {
						
						// Log an error if corename is not correct.
						log.error("Input core name is not valid. Corename : " + coreName );
					}
				}
	
			}
		} catch (Exception e) {
			
			// Driver names added before the failure stay in the returned list.
			log.warn(StackTraceUtil.getBriefErrorDetail(e, 8));
			
		}
		
		return classes;
	}
}
