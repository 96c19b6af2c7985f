/*
 * Runs as a Quartz job that either records per-shard index statistics, records container and
 * per-core metrics read from the local /admin/metrics endpoint, or deletes aged documents,
 * depending on the "jobType" entry in the job data. The stats and metrics paths build
 * SolrInputDocuments tagged with a DocumentType and hand them to sendDocumentsToSolr for the
 * "indexserverinfo" core. The prune path removes old documents by type, or trims the
 * "complianceaudit" core and strips search fields from older audit records. The jobId read in
 * execute is kept in an instance field and reused for queue creation and logging, so execute must
 * run before the other methods.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.servlet.CvGuiceServletConfig;
import com.telnerex.solr.stats.CvSolrStats;
import com.telnerex.solr.util.CvSolrUtil;
import com.telnerex.task.SolrTaskQueue;

import telnerex.msgs.web.DM2ContentIndexing.IndexServerNodeShardInfo;
import telnerex.msgs.web.DM2ContentIndexing.IndexServerNodeShards;

import io.jsonwebtoken.lang.Collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SimpleSolrResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.core.SolrCore;
import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexServerInfoSync implements Job, InterruptableJob {
	/**
	 * Integer codes that a prune job passes as the "pruneType" job-data value;
	 * performIndexServerInfoPrune compares that int against getValue, so 0, 1 and 2 select stats,
	 * metrics and compliance-audit pruning.
	 */
	public enum PruneType {
		INDEX_SERVER_STATS(0),
		INDEX_SERVER_METRICS(1),
		COMPLIANCE_AUDIT(2);

		private int pruneTypeVal;

		private PruneType(int pruneTypeVal) {
			this.pruneTypeVal = pruneTypeVal;
		}

		public int getValue() {
			return this.pruneTypeVal;
		}
	}

	private static final Logger log = LoggerFactory.getLogger(IndexServerInfoSync.class);

	public static final String JOB_TYPE_STATS = "stats_job";
	public static final String JOB_TYPE_METRICS = "metrics_job";
	public static final String JOB_TYPE_PRUNE = "prune_job";

	/**
	 * Shared by all job instances and resolved once at class load; only pruneIndexServerInfo uses
	 * it, to open the "indexserverinfo" core.
	 */
	private static CvCoreContainer coreContainer = CvGuiceServletConfig.getInstance(CvCoreContainer.class);
	private static final CvConfig CvConfig = CommonUtils.getCvConfig();

	/**
	 * Set at the start of execute and reused by sendDocumentsToSolr as the queue's job id and by
	 * interrupt for logging.
	 */
	private String jobId = null;

	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			log.debug("Executing job [{}] with Group [{}]", context.getJobDetail().getKey().getName(), context.getJobDetail().getKey().getGroup());
			// Works on a clone so that reads from the map leave the JobDetail's own map untouched.
			JobDataMap jobData = (JobDataMap) context.getJobDetail().getJobDataMap().clone();
			jobId = jobData.getString("jobId");

			// A missing "jobType" makes the comparison below throw, which the generic catch logs;
			// an unrecognised type runs nothing.
			String jobType = jobData.getString("jobType");
			if (jobType.equalsIgnoreCase(JOB_TYPE_STATS)) {
				performIndexServerStatsSync();
			} else if (jobType.equalsIgnoreCase(JOB_TYPE_PRUNE)) {
				int pruneTypeVal = jobData.getInt("pruneType");
				performIndexServerInfoPrune(pruneTypeVal);
			} else if (jobType.equalsIgnoreCase(JOB_TYPE_METRICS)) {
				performIndexServerMetricsSync();
			}

		} catch (CvException ce) {
			log.error("Error occured while executing job {}, Reason : {}, Detailed reason : {}", jobId, ce.getErrorMessage(), StackTraceUtil.getBriefErrorDetail(ce));
		} catch (Exception e) {
			log.error("Error occured while executing job {}, Reason : {}, Detailed reason : {}", jobId, e.getMessage(), StackTraceUtil.getBriefErrorDetail(e));
		}
	}

	@SuppressWarnings("unchecked")
	private void getCacheMetrics(String prefix, SolrInputDocument doc, LinkedHashMap<String, Object> mp) {
		long size = ((Number) mp.get("size")).longValue();

		String cumulative = "cumulative_";
		long Clookups = ((Number) mp.get(cumulative + "lookups")).longValue();
		long Cinserts = ((Number) mp.get(cumulative + "inserts")).longValue();
		long Cevictions = ((Number) mp.get(cumulative + "evictions")).longValue();
		float Chitratio = ((Number) mp.get(cumulative + "hitratio")).floatValue();

		long lookups = ((Number) mp.get("lookups")).longValue();
		long inserts = ((Number) mp.get("inserts")).longValue();
		float hitratio = ((Number) mp.get("hitratio")).floatValue();
		long evictions = ((Number) mp.get("evictions")).longValue();

		doc.addField(prefix + "_size", size);
		doc.addField(prefix + "_" + cumulative + "lookups", Clookups);
		doc.addField(prefix + "_" + cumulative + "inserts", Cinserts);
		doc.addField(prefix + "_" + cumulative + "evictions", Cevictions);
		doc.addField(prefix + "_" + cumulative + "hitratio", Chitratio);
		doc.addField(prefix + "_lookups", lookups);
		doc.addField(prefix + "_inserts", inserts);
		doc.addField(prefix + "_evictions", evictions);
		doc.addField(prefix + "_hitratio", hitratio);

	}

	@SuppressWarnings("unchecked")
	private SolrInputDocument getCoreMetrics(NamedList<Object> metrics, long[] arr) {
		HashSet<String> Endpoints = new HashSet<String>();
		HashSet<String> CacheTypes = new HashSet<String>();

		String[] arr1 = { "UPDATE./update", "UPDATE./atomic", "QUERY./update/cvextract", "QUERY./cvshardsquery", "QUERY./export", "QUERY./select" };
		String[] arr2 = { "CACHE.searcher.documentCache", "CACHE.searcher.queryResultCache", "CACHE.searcher.filterCache" };

		// The fixed endpoint and cache names are merged with the configured ones in sets, so a
		// name listed in both places is matched once.
		Collections.mergeArrayIntoCollection(arr1, Endpoints);
		Collections.mergeArrayIntoCollection(arr2, CacheTypes);

		Collections.mergeArrayIntoCollection(CvConfig.getSolrMetricsUpdateEndpoints(), Endpoints);
		Collections.mergeArrayIntoCollection(CvConfig.getSolrMetricsQueryEndpoints(), Endpoints);
		Collections.mergeArrayIntoCollection(CvConfig.getSolrMetricsCacheTypes(), CacheTypes);

		SolrInputDocument doc = new SolrInputDocument();
		long updateSum = 0;
		long querySum = 0;
		Iterator<Map.Entry<String, Object>> iter = metrics.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String k = entry.getKey();
			Object v = entry.getValue();

			// Computed before the null check; 1 marks UPDATE keys, 2 QUERY keys, 0 everything
			// else, which is then only tested against the cache types.
			int updateOrQueryFlag = getUpdateOrQueryFlag(k);
			if (v == null)
				continue;

			if (k.equals("CORE.coreName")) {
				doc.addField("CoreName", v);
			} else if (updateOrQueryFlag > 0) {
				// Splits at the last dot because endpoint paths can contain dots of their own;
				// "QUERY./select.requestTimes" gives pref "QUERY./select" and postf
				// "requestTimes".
				int pos = k.lastIndexOf('.');

				String pref = k.substring(0, pos);
				String postf = k.substring(pos + 1);

				if (Endpoints.contains(pref)) {
					if (postf.equalsIgnoreCase("handlerStart")) {
						// For "UPDATE./update.handlerStart" this yields
						// "UPDATE_update_handlerStart", stored lower-cased as
						// "update_update_handlerstart"; the value must be a Long or the cast
						// throws.
						String key = k.replace("./", "_").replace('.', '_').replace('/', '_');
						doc.addField(key.toLowerCase(), ((Long) v).longValue());
					} else if (postf.equalsIgnoreCase("requestTimes")) {
						// For pref "QUERY./update/cvextract" the field prefix becomes
						// "query_update_cvextract_", so counts land in
						// "query_update_cvextract_count".
						String key = pref.replace("./", "_").replace('.', '_').replace('/', '_');
						long temp = getEndpointMetrics(key.toLowerCase() + "_", doc, (LinkedHashMap<String, Object>) v);
						// Only the request count returned by getEndpointMetrics is summed; e.g.
						// /select at 40 and /export at 10 add 50 to querySum.
						if (updateOrQueryFlag == 1)
							updateSum += temp;
						else if (updateOrQueryFlag == 2)
							querySum += temp;
					}
				}
			} else {
				if (CacheTypes.contains(k)) {
					int pos = k.lastIndexOf('.');
					// Takes the last segment, so "CACHE.searcher.documentCache" is stored under
					// the prefix "documentcache".
					String cache = k.substring(pos + 1).toLowerCase();

					getCacheMetrics(cache, doc, (LinkedHashMap<String, Object>) v);
				}
			}

		}

		// Adds to, rather than replaces, the caller's totals, so after every core has run arr
		// holds the node-wide sums used on the container document.
		arr[0] += updateSum;
		arr[1] += querySum;

		doc.addField("Update_Hits", updateSum);
		doc.addField("Query_Hits", querySum);
		doc.addField("DocumentType", "coremetrics");

		return doc;
	}

	/**
	 * Writes the count, latency and rate figures of one endpoint's requestTimes timer under
	 * prefix, lower-casing the rate names ("1minRate" becomes "1minrate"), and returns the count
	 * so the caller can total hits.
	 */
	private long getEndpointMetrics(String prefix, SolrInputDocument doc, LinkedHashMap<String, Object> mp) {
		long cnt = ((Number) mp.get("count")).longValue();
		doc.addField(prefix + "count", cnt);

		double median = ((Number) mp.get("median_ms")).doubleValue();
		doc.addField(prefix + "median_ms", median);

		double mean = ((Number) mp.get("mean_ms")).doubleValue();
		doc.addField(prefix + "mean_ms", mean);

		double p95 = ((Number) mp.get("p95_ms")).doubleValue();
		doc.addField(prefix + "p95_ms", p95);

		double oneminRate = ((Number) mp.get("1minRate")).doubleValue();
		doc.addField(prefix + "1minRate".toLowerCase(), oneminRate);

		double fiveminRate = ((Number) mp.get("5minRate")).doubleValue();
		doc.addField(prefix + "5minRate".toLowerCase(), fiveminRate);

		double fifteenminRate = ((Number) mp.get("15minRate")).doubleValue();
		doc.addField(prefix + "15minRate".toLowerCase(), fifteenminRate);

		double meanRate = ((Number) mp.get("meanRate")).doubleValue();
		doc.addField(prefix + "meanRate".toLowerCase(), meanRate);

		return cnt;

	}

	/**
	 * Reads JVM and OS figures from the "solr.jvm" registry into the container document.
	 * TotalMemoryUsage is a ratio, e.g. 2 GiB used of 8 GiB max gives 0.25; since the division is
	 * done in double, a zero max yields Infinity or NaN instead of throwing.
	 */
	private void getJvmMetrics(NamedList<Object> nL, SolrInputDocument doc) throws Exception {

		long HeapMemoryUsed = (((Number) nL.get("memory.heap.used")).longValue());
		doc.addField("HeapMemoryUsed", HeapMemoryUsed);

		double HeapMemoryUsage = ((Number) nL.get("memory.heap.usage")).doubleValue();
		doc.addField("HeapMemoryUsage", HeapMemoryUsage);

		long TotalMemoryUsed = ((Number) nL.get("memory.total.used")).longValue();
		doc.addField("TotalMemoryUsed", TotalMemoryUsed);

		long TotalMemoryMax = ((Number) nL.get("memory.total.max")).longValue();
		double TotalMemoryUsage = (double) TotalMemoryUsed / TotalMemoryMax;
		doc.addField("TotalMemoryUsage", TotalMemoryUsage);

		long TotalOsMemory = ((Number) nL.get("os.totalPhysicalMemorySize")).longValue();
		doc.addField("TotalOSMemory", TotalOsMemory);

		long FreeOsMemory = ((Number) nL.get("os.freePhysicalMemorySize")).longValue();
		// Derived rather than read: 16 GB total with 4 GB free records 12 GB used.
		long OSMemoryUsed = TotalOsMemory - FreeOsMemory;
		doc.addField("OSMemoryUsed", OSMemoryUsed);

		double SystemCpuLoad = ((Number) nL.get("os.systemCpuLoad")).doubleValue();
		doc.addField("SystemCpuLoad", SystemCpuLoad);

		double ProcessCpuLoad = ((Number) nL.get("os.processCpuLoad")).doubleValue();
		doc.addField("ProcessCpuLoad", ProcessCpuLoad);
	}

	/**
	 * Copies core counts and filesystem space from the "solr.node" registry into the container
	 * document; a missing key throws, which the caller's lambda catches and logs.
	 */
	private void getNodeMetrics(NamedList<Object> nL, SolrInputDocument doc) throws Exception {
		int LazyCores = ((Number) nL.get("CONTAINER.cores.lazy")).intValue();
		doc.addField("LazyCores", LazyCores);

		int LoadedCores = ((Number) nL.get("CONTAINER.cores.loaded")).intValue();
		doc.addField("LoadedCores", LoadedCores);

		int UnLoadedCores = ((Number) nL.get("CONTAINER.cores.unloaded")).intValue();
		doc.addField("UnloadedCores", UnLoadedCores);

		long FSTotalSpace = ((Number) nL.get("CONTAINER.fs.totalSpace")).longValue();
		doc.addField("FileSystemTotalSpace", FSTotalSpace);

		long FSUsableSpace = ((Number) nL.get("CONTAINER.fs.usableSpace")).longValue();
		doc.addField("FileSystemUsableSpace", FSUsableSpace);

	}

	/**
	 * Prefix tests are case-sensitive, so only upper-case "UPDATE" or "QUERY" keys count as
	 * handler metrics.
	 */
	private int getUpdateOrQueryFlag(String key) {
		if (key.startsWith("UPDATE")) {
			return 1;
		} else if (key.startsWith("QUERY")) {
			return 2;
		} else
			return 0;
	}

	@Override
	public void interrupt() throws UnableToInterruptJobException {
		log.error("Job {}, interrupted", jobId);
	}

	private void performIndexServerInfoPrune(int pruneTypeVal) throws IOException {
		// Read for every prune type but only the metrics branch puts it into its query, e.g. 7
		// gives "timestamp:[* TO NOW-7DAYS] AND (DocumentType:containermetrics OR
		// DocumentType:coremetrics)".
		int pruneBefore = CvConfig.getSolrMetricsPruneOlderThanDays();
		if (pruneTypeVal == PruneType.INDEX_SERVER_STATS.getValue()) {
			String deleteQuery = String.format("%s:[* TO NOW-30DAYS] AND %s:%s", "timestamp", "DocumentType", "nodestats");
			pruneIndexServerInfo(deleteQuery);
		} else if (pruneTypeVal == PruneType.INDEX_SERVER_METRICS.getValue()) {
			String deleteQuery = String.format("%s:[* TO NOW-%dDAYS] AND (%s:%s OR %s:%s)", "timestamp", pruneBefore, "DocumentType", "containermetrics", "DocumentType", "coremetrics");
			pruneIndexServerInfo(deleteQuery);
		} else if (pruneTypeVal == PruneType.COMPLIANCE_AUDIT.getValue()) {
			// Audit documents older than twelve months are deleted outright; younger ones past
			// ninety days are only stripped below.
			int pruneBeforeAudit = 12;
			String deleteQuery = String.format("timestamp:[* TO NOW-%dMONTHS]", pruneBeforeAudit);
			CvSolrClient client = null;
			String coreName = "complianceaudit";
			String searchRequestField = "SearchRequest";
			String QueryUrl = "QueryUrl";
			String uniqueId = "contentid";
			String IsPruned = "IsPruned";
			try {
				CvSolrUtil.deleteDocsByQuery(coreName, deleteQuery, uniqueId, true);

				// Cursor paging needs a stable sort that ends on the unique key, which is why the
				// query sorts on contentid and asks only for that field.
				client = new CvSolrClient();
				SolrQuery query = new SolrQuery();

				query.setQuery("timestamp:[* TO NOW-90DAYS] AND ((*:* -IsPruned:[* TO *]) OR (IsPruned:false AND IsSearchReq:true))"); // send documents that are older than 3 month and not yet pruned .
				query.setRows(1000);
				query.setFields(uniqueId);
				query.setSort(SolrQuery.SortClause.asc(uniqueId));

				boolean done = false;
				String cursorMark = "*";
				String nextCursorMark = null;
				QueryResponse resp = null;
				List<SolrInputDocument> sDocs = new ArrayList<SolrInputDocument>();

				// Each page of up to 1000 ids becomes atomic updates; the loop ends when Solr
				// returns the same cursor mark it was given, which it does once no results remain.
				while (!done) {
					query.set("cursorMark", cursorMark);
					resp = client.query(coreName, query);

					SolrDocumentList responseDocs = resp.getResults();

					for (SolrDocument doc : responseDocs) {
						SolrInputDocument sDoc = new SolrInputDocument();
						Map<String, Object> fieldModifierNull = new HashMap<String, Object>(1);
						Map<String, Object> fieldModifierTrue = new HashMap<String, Object>(1);
						// In an atomic update a "set" to null removes the field, so SearchRequest
						// and QueryUrl are dropped while IsPruned is set to true and the rest of
						// the document is kept.
						fieldModifierNull.put("set", null);
						fieldModifierTrue.put("set", true);
						sDoc.addField(uniqueId, doc.getFieldValue(uniqueId));
						sDoc.addField(searchRequestField, fieldModifierNull);
						sDoc.addField(QueryUrl, fieldModifierNull);
						sDoc.addField(IsPruned, fieldModifierTrue);
						sDocs.add(sDoc);
					}

					sendDocumentsToSolr(coreName, sDocs);

					nextCursorMark = resp.getNextCursorMark();
					if (cursorMark.contentEquals(nextCursorMark))
						done = true;
					cursorMark = nextCursorMark;
				}

			} catch (Exception ex) {
				log.error("Error occured while pruning compliance audit core data. Reason : {}", StackTraceUtil.getBriefErrorDetail(ex));
			} finally {
				if (client != null)
					client.close();
			}
		} else {
			log.error("Invalid prune type {} provided. Doing nothing", pruneTypeVal);
		}

	}

	/**
	 * Fetches all metric registries once, fills a single "containermetrics" document from the jvm
	 * and node registries and one "coremetrics" document per "solr.core." registry, then sends
	 * them together to "indexserverinfo".
	 */
	private void performIndexServerMetricsSync() throws Exception {
		log.debug("Starting the operation to sync index server metrics");
		CvSolrClient client = null;
		try {
			client = new CvSolrClient();
			GenericSolrRequest req = new GenericSolrRequest(SolrRequest.METHOD.GET, "/admin/metrics", null);
			SimpleSolrResponse resp = req.process(client);
			@SuppressWarnings("unchecked")
			NamedList<Object> nL = (NamedList<Object>) resp.getResponse().get("metrics");

			List<SolrInputDocument> solrDocs = new LinkedList<>();
			SolrInputDocument containerDoc = new SolrInputDocument();
			containerDoc.addField("DocumentType", "containermetrics");

			// A two-slot array instead of two locals because the lambda below may only capture
			// effectively final variables; it is passed into getCoreMetrics to accumulate totals.
			long[] arr = new long[2];
			arr[0] = 0;
			arr[1] = 0;

			nL.forEach((key, value) -> {
				// Catching inside the lambda lets one malformed registry be logged and skipped
				// while the remaining registries are still processed.
				try {
					if (key.equals("solr.jvm")) {
						@SuppressWarnings("unchecked")
						SimpleOrderedMap<Object> NL = (SimpleOrderedMap<Object>) value;
						getJvmMetrics(NL, containerDoc);
					} else if (key.equals("solr.node")) {
						@SuppressWarnings("unchecked")
						SimpleOrderedMap<Object> NL = (SimpleOrderedMap<Object>) value;
						getNodeMetrics(NL, containerDoc);
					}

					if (key.startsWith("solr.core.")) {
						@SuppressWarnings("unchecked")
						NamedList<Object> NL = (NamedList<Object>) value;
						SolrInputDocument coreMetrics = getCoreMetrics(NL, arr);
						if (coreMetrics.size() > 0)
							solrDocs.add(coreMetrics);
					}
				} catch (Exception ex1) {
					log.error("Error occured while indexing server metrics data. Reason : {}", StackTraceUtil.getBriefErrorDetail(ex1));
				}
			});

			// Added after the loop so the container document carries the node-wide sums over every
			// core.
			containerDoc.addField("Update_Hits", arr[0]);
			containerDoc.addField("Query_Hits", arr[1]);
			solrDocs.add(containerDoc);

			sendDocumentsToSolr("indexserverinfo", solrDocs);
			log.debug("Finished the operation to sync index server metrics successfully");
		} catch (Exception ex) {
			log.error("Error occured while indexing server metrics data. Reason : {}", StackTraceUtil.getBriefErrorDetail(ex));
		} finally {
			if (client != null) {
				client.close();
			}
		}

	}

	/**
	 * Writes one "nodestats" document per shard reported for this server; with a null or empty
	 * shard list nothing is sent but the finish message is still logged.
	 */
	private void performIndexServerStatsSync() throws Exception {
		log.debug("Starting the operation to sync index server stats");
		IndexServerNodeShards nodeStats = CvSolrStats.retrieveStatsForServer();
		List<IndexServerNodeShardInfo> shardsInfo = nodeStats.getShardInfo();
		if (shardsInfo != null && !shardsInfo.isEmpty()) {
			List<SolrInputDocument> solrDocs = new ArrayList<>();
			shardsInfo.forEach(shardInfo -> {
				SolrInputDocument solrDoc = new SolrInputDocument();
				solrDoc.addField("CollectionName", shardInfo.getCollectionName());
				solrDoc.addField("CoreName", shardInfo.getCoreName());
				solrDoc.addField("DocumentsCount", shardInfo.getItemCount());
				solrDoc.addField("IndexSize", shardInfo.getIndexSize());
				solrDoc.addField("CoreStatus", shardInfo.getStatus().getEnumValue());
				solrDoc.addField("DocumentType", "nodestats");
				solrDocs.add(solrDoc);
			});
			sendDocumentsToSolr("indexserverinfo", solrDocs);
		}
		log.debug("Finished the operation to sync index server stats successfully");
	}

	/**
	 * Deletes from "indexserverinfo" whatever matches deleteQuery, first looking up the core's
	 * unique key field from its current schema, which deleteDocsByQuery receives.
	 */
	private void pruneIndexServerInfo(String deleteQuery) {
		log.debug("Starting the operation to prune index server info data");
		SolrCore core = null;
		String uniqueKey = null;
		String coreName = "indexserverinfo";
		try {
			// getCore takes a reference on the core, so the finally block must close it to release
			// that reference.
			core = coreContainer.getCore(coreName);
			if (core != null) {
				uniqueKey = core.getLatestSchema().getUniqueKeyField().getName();
				CvSolrUtil.deleteDocsByQuery(coreName, deleteQuery, uniqueKey, false);
				log.debug("Finished the operation to prune index server info data successfully");
			} else {
				log.error("Could not retrieve the unique key for the core {}. Aborting the operation to prune index server info data.", coreName);
			}
		} catch (Exception ex) {
			log.error("Error occured while pruning index server info data. Reason : {}", StackTraceUtil.getBriefErrorDetail(ex));
		} finally {
			if (core != null)
				core.close();
		}
	}

	/**
	 * Creates a fresh queue per call, tagged with this job's id, and enqueues all documents in one
	 * call; failures are logged rather than thrown, and the queue is always disposed.
	 */
	private void sendDocumentsToSolr(String coreName, List<SolrInputDocument> solrDocs) throws Exception {
		SolrTaskQueue queue = null;
		try {
			queue = new SolrTaskQueue(coreName, jobId, true);

			queue.EnqueueTask(solrDocs);
			// A positive error code is the queue's way of reporting a failed enqueue without
			// throwing.
			if (queue.getErrorCode() > 0)
				log.error("Failed to send documents to core {}. Reason {}", coreName, queue.getErrorMessage());

		} catch (Exception e) {
			log.error("Failed to send documents to the core {}. Reason {}", coreName, e.getMessage());
		} finally {
			if (queue != null)
				queue.Dispose();
		}
	}
}
