/*
 * Registry of Camel contexts by job id. Every method is synchronized on the instance, so a poller
 * thread and request threads can share one client.
 */
package com.telnerex.crawl.camel.base;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Keeps the running Camel context of each crawl job, keyed by job id.
 */
public class CamelClient {

	private static transient Logger log = LoggerFactory.getLogger(CamelClient.class);
	private Map<Long, CamelContext> crawlContextMap = null;

	public CamelClient() {
		this.crawlContextMap = new HashMap<>();
	}

	/**
	 * First registration wins: a second add for an id already present is only logged, and the
	 * stored context is kept.
	 */
	public synchronized void addContext(Long id, CamelContext ctxt) {
		
		if(crawlContextMap.containsKey(id)){
			log.warn("Context already running for the job - "+id);
		}else{
			crawlContextMap.put(id, ctxt);
		}
		
	}

	public synchronized CamelContext getContext(Long id) {
		return crawlContextMap.get(id);
	}

	public synchronized void removeContext(Long id) {
		if (crawlContextMap.containsKey(id)) {
			crawlContextMap.remove(id);
		} else {
			log.warn("No context running for the job - " + id);
		}
	}

}
