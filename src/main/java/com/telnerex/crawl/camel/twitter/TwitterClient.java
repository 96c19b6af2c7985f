/*
 * Keeps per-data-source tallies of processed and failed documents alongside the contexts held by
 * its CamelClient base. Every method here is synchronized on the instance, so several threads can
 * read and update counters without lost increments. A tally must be initialized before adding to
 * it, and the remove methods drop it when a crawl ends.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.crawl.camel.base.CamelClient;

import java.util.HashMap;
import java.util.Map;

public class TwitterClient extends CamelClient {
        private Map<Long, Long> processedData=new HashMap<Long, Long>();
        private Map<Long, Long> failedData=new HashMap<Long, Long>();
        public synchronized void addFailedDocs(Long id,Long numberOfDocs){
            // The id must already have an entry from initializeFailedData; adding to an id with no
            // entry unboxes null and throws NullPointerException.
            Long failedDocs = getFailedDocs(id) + numberOfDocs;
            failedData.put(id,failedDocs);
        }
        public synchronized void addProcessedDocs(Long id,Long numberOfDocs){
            Long processedDocs = getProcessedDocs(id) + numberOfDocs;
            processedData.put(id,processedDocs);
        }
        /**
         * Returns null for an id that was never initialized or has been removed.
         */
        public synchronized Long getFailedDocs(long id){return failedData.get(id); }
        public synchronized Long getProcessedDocs(long id){return processedData.get(id);}
        public synchronized void initializeFailedData(Long id,Long numberOfDocs){failedData.put(id,numberOfDocs);}
        public synchronized void initializeProcessedData(Long id,Long numberOfDocs){processedData.put(id,numberOfDocs);}
        public synchronized void removeFailedData(Long id){failedData.remove(id);}
        public synchronized void removeProcessData(Long id){processedData.remove(id);}
    }
