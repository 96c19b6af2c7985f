/*
 * Executable data source that keeps its executable path, working directory and arguments in the
 * inherited property map, under the key constants declared here.
 */
package com.telnerex.app.business.crawl.exe;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExeDataSource extends DataSource {
	private static final long serialVersionUID = 1L;
	public static final String EXE = "executable";
	public static final String WORKING_DIR = "working_dir";
	public static final String ARGUMENTS = "args";
	public static final String ENVIRONMENT = "environment";
	public static final String DATASOURCE_ID = "dsId";
	public static final String WAIT = "wait";
	public static final String REMOTE_COMPUTERS = "computers";
	public static final String COPY_EXE = "copyExe";

	ExeDataSource() {
	}

	public ExeDataSource(String crawlerType, String collection) {
		super(DataSource.Type.exe.toString(), crawlerType, collection);
	  }
	
	/**
	 * Returns an empty list when no arguments are set, wraps a single String as a one-element
	 * list, returns a stored List as is, and returns null for any other value type; for example,
	 * "-v" gives ["-v"].
	 */
	public List<String> getArguments() {
		List<String> args = null;
		 Object o = getProperty(ARGUMENTS);
		 if(o == null)
			 return Collections.emptyList();
		 if(o instanceof String){
			 args = new ArrayList<String>();
			 args.add((String)o);
		 }
		 else if(o instanceof List<?>)
			 args =  (List<String>) o;

		 return args;
	}
	
	public String getDirectory() {
		return (String) getProperty(WORKING_DIR);
	}
	
	public String getExecutable() {
		return (String) getProperty(EXE);
	}
	
	@Override
	public String getJobNameKey() {
		return requestHandlerName();
	}
	
	public String requestHandlerName() {
		// Builds "/executable_" plus the id, so id 42 gives "/executable_42"; getJobNameKey
		// returns the same string.
		return "/" + EXE + "_" + id;
	}

	public void setArguments(List<String> args) {
		setProperty(ARGUMENTS, args);
	}
	
	public void setDirectory(String dir) {
		setProperty(WORKING_DIR, dir);
	}

	public void setExecutable(String executable) {
		setProperty(EXE, executable);
	}
	
}
