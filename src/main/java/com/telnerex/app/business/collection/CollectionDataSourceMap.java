package com.telnerex.app.business.collection;

import com.telnerex.app.business.collection.datasource.DataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Data Structure to store all the Datasources in each collection
 */
public class CollectionDataSourceMap {
	
	static HashMap<String, Set<DataSource>> CD_Map = new HashMap<String, Set<DataSource>>();

	/**
	 * This function returns the set of Datasources corresponding to the Collection Name.
	 * @param name Collection Name
	 * @return Set<DataSource>
	 */
	public static Set<DataSource> getDataSources(String name) {

		// The first lookup of a name stores an empty set. Callers always get a non-null set, and
		// changes to it persist in the map.
		Set<DataSource> ds = CD_Map.get(name);

		if(ds == null) {
			ds = new HashSet<DataSource>();
			CD_Map.put(name, ds);
		}
		return ds;
	}
	
	public static void setDataSources(String name, Set<DataSource> ds) {
		
		// Replaces any existing set for the name.
		CD_Map.put(name, ds);
	}
	
}
