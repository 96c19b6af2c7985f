/*
 * Keeps crawl states in a map keyed by their id, with every method synchronized on the manager so
 * additions, lookups and shutdown do not interleave.
 */
package com.telnerex.app.business.crawl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrawlStateManager {

  protected Map<CrawlId, CrawlState> jobStates = new HashMap<CrawlId, CrawlState>();

  /**
   * The key is the id the state reports when added, and a second state with an existing id is
   * rejected.
   */
  public synchronized void add(CrawlState state) throws Exception {
    if (jobStates.get(state.getId()) != null) {
      throw new Exception("State with job id " + state.getId() + " already exists");
    }
    jobStates.put(state.getId(), state);
  }

  public synchronized void clear() throws Exception {
    jobStates.clear();
  }

  public synchronized boolean delete(CrawlId jobId) {
    return jobStates.remove(jobId) != null;
  }

  public synchronized CrawlState get(CrawlId id) {
    return jobStates.get(id);
  }

  /**
   * Returns a copy, so callers can iterate without holding the lock.
   */
  public synchronized List<CrawlState> getJobStates() {
    return new ArrayList<CrawlState>(jobStates.values());
  }

  /**
   * This shuts down all the states managed by the manager
   * 
   * @throws Exception
   */
  public synchronized void shutdown() throws Exception {
    // If a close throws, the remaining states are not closed and the map is not cleared.
    for (CrawlState jobState : jobStates.values()) {
      jobState.close();
    }
    clear();
  }

}
