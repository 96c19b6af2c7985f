package com.telnerex.solr.stats;

import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;

import telnerex.msgs.web.DM2ContentIndexing.IndexServerCoreStatus;
import telnerex.msgs.web.DM2ContentIndexing.IndexServerNodeShardInfo;
import telnerex.msgs.web.DM2ContentIndexing.IndexServerNodeShards;

import java.util.Set;
import java.util.TreeSet;

import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.util.RefCounted;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics of the cores of this node, taken from the local core container.
 */
public class CvSolrStats {

	private static final Logger log = LoggerFactory.getLogger(CvSolrStats.class);

	private CvSolrStats() {
	}

	/**
	 * One entry per core: loaded cores are ONLINE with their document count and index size in
	 * bytes; cores known but not loaded are UNLOADED and cores that failed to load FAILED, both
	 * with zero counts. The collection name is the core's collection, or the core name outside
	 * SolrCloud.
	 *
	 * @throws IllegalStateException when Solr has not started
	 */
	public static IndexServerNodeShards retrieveStatsForServer() {
		CvCoreContainer cores = CoreCollections.getInstance().getCoreContainer();
		if (cores == null)
			throw new IllegalStateException("core container is null");
		IndexServerNodeShards result = new IndexServerNodeShards();
		Set<String> loaded = new TreeSet<>(cores.getLoadedCoreNames());
		Set<String> names = new TreeSet<>(cores.getAllCoreNames());
		names.addAll(cores.getCoreInitFailures().keySet());
		for (String name : names) {
			IndexServerNodeShardInfo info = new IndexServerNodeShardInfo();
			info.setCoreName(name);
			CoreDescriptor cd = cores.getCoreDescriptor(name);
			String collection = cd == null ? null : cd.getCollectionName();
			info.setCollectionName(collection == null ? name : collection);
			if (cores.getCoreInitFailures().containsKey(name)) {
				info.setStatus(IndexServerCoreStatus.FAILED);
			} else if (loaded.contains(name) && fillCoreStats(cores, name, info)) {
				info.setStatus(IndexServerCoreStatus.ONLINE);
			} else {
				info.setStatus(IndexServerCoreStatus.UNLOADED);
			}
			result.getShardInfo().add(info);
		}
		return result;
	}

	/** Sets the document count and index size of a loaded core; false when it is gone. */
	private static boolean fillCoreStats(CvCoreContainer cores, String name, IndexServerNodeShardInfo info) {
		SolrCore core = cores.getCore(name);
		if (core == null)
			return false;
		try {
			RefCounted<SolrIndexSearcher> searcher = core.getSearcher();
			try {
				info.setItemCount(searcher.get().getIndexReader().numDocs());
			} finally {
				searcher.decref();
			}
			info.setIndexSize(core.getIndexSize());
			return true;
		} catch (RuntimeException e) {
			log.warn("Could not read the statistics of core {}: {}", name, e.toString());
			return false;
		} finally {
			core.close();
		}
	}
}
