/*
 * Records, per numeric id, which item ids have been processed and which have failed, each as a map
 * from item id to a flag. getProcessId and getFailedId act as check-and-mark: they return true if
 * the item is already recorded, and otherwise record it and return false. Every method is
 * synchronized on the instance, so route threads sharing one client see consistent maps. A map
 * must be installed for an id with addProcessData or addFailedData before the per-item methods are
 * used, because lookups for an unknown id return null.
 */
package com.telnerex.crawl.camel.facebook;

import com.telnerex.crawl.camel.base.CamelClient;

import java.util.HashMap;
import java.util.Map;

public class FacebookClient extends CamelClient{
	private Map<Long, HashMap<String, Boolean>> processedData = new HashMap<>();
	private Map<Long, HashMap<String, Boolean>> failedData = new HashMap<>();
	
	/**
	 * Replaces any existing map for this id.
	 */
	public synchronized void addFailedData(Long id, HashMap<String, Boolean> failedIdMap){
		failedData.put(id, failedIdMap);
	}
	
	/**
	 * Sets the flag for one item under this id. The item's previous flag, if any, is overwritten.
	 */
	public synchronized void addFailedId(Long id, String failedId, boolean value){
		HashMap<String, Boolean> failedIdMap = getFailedData(id);
		failedIdMap.put(failedId, value);
		addFailedData(id, failedIdMap);
	}
	
	public synchronized void addProcessData(Long id, HashMap<String, Boolean> processedIdMap){
		processedData.put(id, processedIdMap);
	}
	
	public synchronized void addProcessId(Long id, String processedId, boolean value){
		HashMap<String, Boolean> processedIdMap = getProcessData(id);
		processedIdMap.put(processedId, value);
		addProcessData(id, processedIdMap);
	}
	
	/**
	 * Returns the live map rather than a copy, so callers that put into it change the client's
	 * state.
	 */
	public synchronized HashMap<String, Boolean> getFailedData(long id){
		return failedData.get(id);
	}
	
	public synchronized boolean getFailedId(Long id, String failedId){
		HashMap<String, Boolean> failedIdMap = getFailedData(id);
		if(failedIdMap.containsKey(failedId)){
			return true;
		}else{
			failedIdMap.put(failedId, true);
			addFailedData(id, failedIdMap);
			return false;
		}
	}
	
	public synchronized HashMap<String, Boolean> getProcessData(long id){
		return processedData.get(id);
	}
	
	/**
	 * The first call for an item returns false and records it as true, and later calls return
	 * true. For example, "123" gives false and then true, which lets callers drop duplicates.
	 */
	public synchronized boolean getProcessId(Long id, String processedId){
		HashMap<String, Boolean> processedIdMap = getProcessData(id);
		if(processedIdMap.containsKey(processedId)){
			return true;
		}else{
			processedIdMap.put(processedId, true);
			addProcessData(id, processedIdMap);
			return false;
		}
	}
	
	/**
	 * Drops every record for the id, so a later get for it returns null until a new map is added.
	 */
	public synchronized void removeFailedData(Long id){
		failedData.remove(id);
	}
	
	public synchronized void removeProcessData(Long id){
		processedData.remove(id);
	}
}
