/*
 * Stores and reads collections, datasources and crawl-job history as documents in one Solr index,
 * told apart by a docType field and keyed by a contentid field. Collection and datasource objects
 * are turned into JSON strings with Gson and kept in collectionObj or datasourceConfig.
 * datasourceClass keeps the concrete class name, so reads can rebuild the right DataSource subtype
 * with Class.forName. Writes are built as SolrInputDocument objects and sent through
 * DataSourceSolrBase, usually followed by a soft commit, and a config cache in front of
 * getDataSource(Long) is cleared whenever a datasource is updated or removed. A job's history
 * document is created whole on STARTING and later changed only by atomic updates to the same
 * contentid. Most public methods catch every exception, log it and return null, false or an empty
 * list instead of throwing.
 */
package com.telnerex.app.business.datasource;

import com.telnerex.app.business.collection.CollectionDataSourceMap;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.cache.CacheBase;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.solr.datasource.Collection;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance methods reach the index through the base field for existence checks, deletes and
 * streamed updates, and call DataSourceSolrBase statically for selects, single updates and
 * commits.
 */
public class DataSourceSolrQuery {

	private static Logger log = LoggerFactory
			.getLogger(DataSourceSolrQuery.class);

	/**
	 * Format key passed with a datasource id to CacheBase.getCacheToken; the same key is used to
	 * look up, add and remove cached DataSource objects, so lookups and removals hit the same
	 * entry.
	 */
	private static final String DS_CACHE_TOKEN_KEY = "DS_%s";

	/**
	 * Patterns tried in this order by the Date deserializer in unSerialize, and the first one that
	 * parses wins. The last pattern is the one serialize writes dates with, so dates this class
	 * writes can be read back.
	 */
	private static final String[] DATE_FORMATS = {
			"MMM d, yyyy, h:mm:ss a",
			"MMM d, yyyy h:mm:ss a",
			"yyyy-MM-dd'T'HH:mm:ss'Z'",
			"EEE MMM dd HH:mm:ss ZZZ yyyy",
			"yyyy-MM-dd HH:mm:ss.S",
			"EEE MMM dd HH:mm:ss z yyyy",
			"EEE MMM dd HH:mm:ss zzz yyyy"
	};

	/**
	 * construct atomic update JSON to update Solr document for a particular filed.
	 * @param type
	 * @param incValue
	 * @return
	 */
	public static Map<String, Object> atomicUpdateJSONGenerator(String type, Object incValue) {
		// Returns a one-entry map {operation: value}, the form SolrJ sends as an atomic update for
		// a field. For example, ("inc", 1) adds one to the stored number and ("set", x) replaces
		// the stored value.
		Map<String,Object> partialUpdate = new HashMap<String,Object>();
		partialUpdate.put(type, incValue);
		return partialUpdate;
	}

	/**
	 * Serializes an object to string
	 * @param object
	 * @return
	 */
	public static String serialize(Object object) {
		// A null object is logged and gives null rather than the JSON text "null".
		if(object == null) {
			log.error("Object is null to serialize");
			return null;
		}
		Gson gson = new GsonBuilder()
				.setExclusionStrategies(new ExclusionStrategy() {
					public boolean shouldSkipClass(Class<?> aClass) {
						return false;
					}

					// Skips only fields marked @Expose(serialize = false); fields with no @Expose
					// annotation are still written, which differs from Gson's
					// excludeFieldsWithoutExposeAnnotation mode.
					public boolean shouldSkipField(FieldAttributes f) {
						Expose expose = f.getAnnotation(Expose.class);
						return expose != null && !expose.serialize();
					}
				}).setDateFormat("EEE MMM dd HH:mm:ss zzz yyyy").create();
		return gson.toJson(object);
	}

	/**
	 * UnSerializer
	 * @param className
	 * @param objectStr
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object unSerialize(Class className, String objectStr) {
		// A null class or a blank string is logged and gives null, so callers test for null rather
		// than catching a parse error.
		if(className == null || CvSolrCommonUtils.StringNullOrWhiteSpace(objectStr)) {
			log.error("Either class name or object str is null to unserialize");
			return null;
		}
		log.debug(" Class name :  "+className+" ; object : "+objectStr);
		Gson gson = new GsonBuilder()
				.setExclusionStrategies(new ExclusionStrategy() {
					public boolean shouldSkipClass(Class<?> aClass) {
						return false;
					}

					// The same rule as serialize is applied when reading: a field marked
					// @Expose(serialize = false) is neither written nor read, whatever its
					// deserialize flag says.
					public boolean shouldSkipField(FieldAttributes f) {
						Expose expose = f.getAnnotation(Expose.class);
						return expose != null && !expose.serialize();
					}
				}).registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfT,
							JsonDeserializationContext context)
							throws JsonParseException {
						// Every Date field in the JSON passes through this deserializer, so the
						// accepted date texts are exactly the patterns in DATE_FORMATS.
						if (json == null)
						{
							log.debug("unSerialize() :: Obtained null value for deserialization. Returning null");
							return null;
						}

						String dateAsString = json.getAsString();
						log.debug("unSerialze() :: Obtained date string for deserializaton: " + dateAsString);

						Date parsedDateToReturn = null;
						for (String format : DATE_FORMATS)
						{
							try
							{
								// A new formatter per attempt, because SimpleDateFormat is not
								// thread-safe. The pattern with a literal 'Z' is read in UTC; other
								// patterns without a zone field use the JVM's default time zone.
								SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
								if (format.endsWith("'Z'")) {
									dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
								}
								parsedDateToReturn = dateFormat.parse(dateAsString);
								log.debug("unSerialize() :: Date conversion format that matched for date parsing : " + format);
								return parsedDateToReturn;
							} catch (ParseException e)	{
								log.debug("unSerialize() :: Unmatched date parsing format: " + format);
							}
						}

						log.warn("unSerialize() :: Failed to deserialize "+ dateAsString + " using all date formats. We don't want to fail the process due to this. Using current time instead");
						// A text that matches no pattern does not fail the whole object; that
						// field quietly becomes the current time.
						return new Date();
					}
				}).create();
		return gson.fromJson(objectStr, className);
	}

	/**
	 * Instance of DataSourceSolrBase created once per query object and used for its instance
	 * methods: checkIfExists, deleteByQuery and streamAtomicUpdate.
	 */
	private DataSourceSolrBase base = null;

	public DataSourceSolrQuery() {
		this.base = new DataSourceSolrBase();
	}

	/**
	 * Adds counters to the document based on the info entered in the HashMap provided.
	 * @param sdoc - Document to which the fields should be added
	 * @param info - Job statistics
	 */
	private void addCountersToDoc(SolrInputDocument sdoc, HashMap<String, Object> info) {
		// Each counter is sent as an atomic "set", so it replaces the stored value with the latest
		// total. A key missing from info gives a null value.
		sdoc.addField(CrawlStatus.NUM_TOTAL, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_TOTAL)));
		sdoc.addField(CrawlStatus.NUM_NEW,atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_NEW)));
		sdoc.addField(CrawlStatus.NUM_FAILED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_FAILED)));
		sdoc.addField(CrawlStatus.NUM_UPDATED,atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_UPDATED)));
		sdoc.addField(CrawlStatus.NUM_SKIPPED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_SKIPPED)));
		sdoc.addField(CrawlStatus.NUM_DELETED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_DELETED)));
		sdoc.addField(CrawlStatus.NUM_UNCHANGED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_UNCHANGED)));
		sdoc.addField(CrawlStatus.NUM_NOT_FOUND, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_NOT_FOUND)));
		sdoc.addField(CrawlStatus.NUM_FILTER_DENIED,atomicUpdateJSONGenerator("set", info.get(CrawlStatus.NUM_FILTER_DENIED)));
		sdoc.addField(CrawlStatus.NUM_ACCESS_DENIED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_ACCESS_DENIED)));
		sdoc.addField(CrawlStatus.NUM_ROBOTS_DENIED, atomicUpdateJSONGenerator("set",info.get(CrawlStatus.NUM_ROBOTS_DENIED)));
		sdoc.addField(CrawlStatus.NUM_FOUND,atomicUpdateJSONGenerator("set", info.get((CrawlStatus.NUM_FOUND))));
	}

	/**
	 * Adds or updates a new history of data collection with values provided id info
	 * @param jobId - job ID of the data collection
	 * @param info - job statistics
	 * @return true, if addOrUpdateHistoryRecorder works fine, else false.
	 */
	public boolean addOrUpdateHistoryRecorder(String jobId,
			 HashMap<String, Object> info) {

		// Used only as the log label when an exception is caught.
		String function = "SolrQuery:addOrUpdateHistoryRecorder";
		boolean retValue = false;
		try {
			// A null or empty info is logged and gives false before any document is built.
			if (info == null || info.isEmpty()) {
				log.error("Input datasourceId ["
						+ jobId + "] provided with empty info. ignoring updating");
				return false;
			}
			SolrInputDocument sdoc = new SolrInputDocument();

			// A missing crawl_state throws here, and the catch below turns that into false. The
			// state text must match a JobState name exactly to pick a branch.
			String crawlState = info.get("crawl_state").toString();
			//if handing RUNNING state
			if (crawlState.equals(CrawlStatus.JobState.RUNNING.toString())) {
				// RUNNING and the closing states address the document written on STARTING through
				// the same key; for job id "j1" the key is "j1datasourceHistory".
				sdoc.addField("contentid", jobId
						+ "datasourceHistory");
				sdoc.addField("crawl_state", atomicUpdateJSONGenerator("set",info.get("crawl_state")));
				// Keeps the text before the first '+' and appends 'Z'. A value ending in
				// "T10:00:00+00:00" becomes "T10:00:00Z"; any other offset is dropped without
				// moving the time.
				String pollTime = ((info.get("crawl_polled")).toString()
						.split("[+]"))[0]
						+ "Z";
				sdoc.addField("crawl_polled", atomicUpdateJSONGenerator("set",pollTime));
				// Atomic increment, so each RUNNING report adds one to the count that started at 0
				// on STARTING.
				sdoc.addField("no_of_polls", atomicUpdateJSONGenerator("inc",1));
				addCountersToDoc(sdoc,info);
				//if handing STOPPED, STOPPING, FINISHED or EXCEPTION state
			} else if (crawlState.equals(CrawlStatus.JobState.STOPPED.toString())
					|| crawlState.equals(CrawlStatus.JobState.STOPPING.toString())
					|| crawlState.equals(CrawlStatus.JobState.FINISHED.toString())
					|| crawlState.equals(CrawlStatus.JobState.EXCEPTION.toString())) {

				sdoc.addField("contentid", jobId
						+ "datasourceHistory");
				sdoc.addField("crawl_state", atomicUpdateJSONGenerator("set",info.get("crawl_state")));
				String stopTime = ((info.get("crawl_stopped")).toString()
						.split("[+]"))[0]
						+ "Z";
				sdoc.addField("crawl_stopped", atomicUpdateJSONGenerator("set",stopTime));
				// An atomic set to null removes isCompletedJob from the document.
				// getDatasourceHistory lists jobs whose document lacks that field, so this step is
				// what makes a finished job show there.
				sdoc.addField("isCompletedJob", atomicUpdateJSONGenerator("set",null));
				// errorDetails and errorCode are plain values rather than atomic operations,
				// unlike the other fields in this branch.
				sdoc.addField("errorDetails", info.get("message"));
				sdoc.addField("errorCode", info.get("errorCode"));
				addCountersToDoc(sdoc,info);
				//handling STARTING state
			} else if (crawlState.equals(CrawlStatus.JobState.STARTING.toString())) {
				// STARTING builds the full document with plain values. isCompletedJob starts as
				// false, which keeps a running job out of getDatasourceHistory until a closing
				// state removes the field.
				sdoc.addField("job_id", jobId);
				sdoc.addField("datasourceId", info.get("id"));
				sdoc.addField(CrawlStatus.NUM_TOTAL, info.get(CrawlStatus.NUM_TOTAL));
				sdoc.addField(CrawlStatus.NUM_NEW, info.get(CrawlStatus.NUM_NEW));
				sdoc.addField(CrawlStatus.NUM_FAILED, info.get(CrawlStatus.NUM_FAILED));
				sdoc.addField(CrawlStatus.NUM_UPDATED, info.get(CrawlStatus.NUM_UPDATED));
				sdoc.addField(CrawlStatus.NUM_SKIPPED, info.get(CrawlStatus.NUM_SKIPPED));
				sdoc.addField(CrawlStatus.NUM_DELETED, info.get(CrawlStatus.NUM_DELETED));
				sdoc.addField(CrawlStatus.NUM_UNCHANGED, info.get(CrawlStatus.NUM_UNCHANGED));
				sdoc.addField(CrawlStatus.NUM_NOT_FOUND, info.get(CrawlStatus.NUM_NOT_FOUND));
				sdoc.addField(CrawlStatus.NUM_FILTER_DENIED, info.get(CrawlStatus.NUM_FILTER_DENIED));
				sdoc.addField(CrawlStatus.NUM_ACCESS_DENIED, info.get(CrawlStatus.NUM_ACCESS_DENIED));
				sdoc.addField(CrawlStatus.NUM_ROBOTS_DENIED, info.get(CrawlStatus.NUM_ROBOTS_DENIED));
				sdoc.addField("batch_job", info.get("batch_job"));
				sdoc.addField("crawl_started", info.get("crawl_started"));
				sdoc.addField("crawl_polled", info.get("crawl_polled"));
				sdoc.addField("crawl_stopped", info.get("crawl_stopped"));
				sdoc.addField("crawl_state", info.get("crawl_state"));
				sdoc.addField("datasourceType", info.get("type"));
				sdoc.addField("sea_push_counter", info.get("sea_push_counter"));
				sdoc.addField("no_of_polls",Integer.valueOf(0));
				sdoc.addField("docType", "datasourceHistory");
				sdoc.addField("isCompletedJob", false);
				sdoc.addField("contentid", jobId + "datasourceHistory");
				sdoc.addField("entity_jobid", info.get("entity_jobid"));
				sdoc.addField("entity_type", info.get("entity_type"));
			}

			// Any exception raised while building the document or writing it is logged, and the
			// method gives false.
			retValue = DataSourceSolrBase.update(sdoc);
		} catch (Exception e) {
			log.error(function, e);
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Checks if the given parameter is available in the collection or not
	 * @param type - what needs to be checked
	 * @return - true, if the data exists in collection, else false
	 */
	public boolean checkIfUpgraded(String type) {
		// Matches the shared document whose contentid equals DataSourceSolrBase.commonContentId
		// and whose field named by type is true. type is placed into the query without escaping.
		String query = String.format("%s:%s AND %s:%s",
				"contentid", DataSourceSolrBase.commonContentId, type,
				true);
		return this.base.checkIfExists(query);
	}

	/**
	 * Converts Solr documents returned from Solr to List Map.
	 * @param response - Solr document
	 * @return List Map of Solr documents.
	 */
	private ArrayList<Map<String, Object>> convertSolrDocToListMap(
			SolrDocumentList response) {
		ArrayList<Map<String, Object>> returnList = new ArrayList<Map<String, Object>>();
		// Makes a plain field-to-value map for each document, in result order; a null list throws,
		// and every caller catches that.
		for (SolrDocument s : response) {
			Set<String> keys = s.keySet();
			Map<String, Object> solrDoc = new HashMap<String, Object>();
			for (String key : keys) {
				solrDoc.put(key, s.get(key));
			}
			returnList.add(solrDoc);
		}
		return returnList;
	}

	/**
	 * Converts a collection of type Map to type Collection,
	 * deserializing to the object from string
	 * @param collectionObjMap - Map of the collection to be converted
	 * @return Collection object, or null if it is missing or cannot be deserialized
	 */
	private Collection convertToCollection(Map<String, Object> collectionObjMap) {
		Collection collection = null;
		// Needs a collectionObj key; a value that is not a String fails the cast, which is logged
		// and gives null.
		if(collectionObjMap != null && !collectionObjMap.isEmpty() && collectionObjMap.containsKey("collectionObj")) {
			try {
				String getMap = (String) collectionObjMap.get("collectionObj");
				Object obj = unSerialize(Collection.class, getMap);
				if(obj != null && obj instanceof Collection) {
					collection = (Collection)obj;
				}
			} catch(Exception e) {
				log.warn("Exception during unserialize ", e);
			}
		}
		return collection;
	}

	/**
	 * Converts a collection of type SolrDocument to a Collection object of type Collection
	 * deserializing to the object from string
	 * @param sdoc - SolrDoc to be converted
	 * @return Collection object, or null if it is missing or cannot be deserialized
	 */
	private Collection convertToCollection(SolrDocument sdoc) {
		Collection collection = null;
		// A null document, as getFirstDocument can give when nothing matches, gives null without
		// logging.
		if(sdoc != null && sdoc.containsKey("collectionObj")) {
			try {
				String getObj = (String) sdoc.get("collectionObj");

				Object obj = unSerialize(Collection.class, getObj);
				if(obj != null && obj instanceof Collection) {
					collection = (Collection) obj;
				}
			} catch(Exception e) {
				log.warn("Exception during unserialize ", e);
			}
		}
		return collection;
	}

	/**
	 * Converts a DataSource of type SolrDocument to a DataSource object
	 * deserializing to the object from string
	 * @param sdoc - SolrDoc to be converted
	 * @return DataSource object, or null if it is missing or cannot be deserialized
	 */
	@SuppressWarnings("rawtypes")
	private DataSource convertToDatasource(SolrDocument sdoc) {
		DataSource datasource = null;
		// Needs both datasourceConfig and datasourceClass. A missing class field or a class that
		// cannot be loaded is logged, and the method gives null.
		if(sdoc != null && sdoc.containsKey("datasourceConfig")) {
			try {
				String getObj = (String) sdoc.get("datasourceConfig");
				Object obj = unSerialize(Class.forName(sdoc.get("datasourceClass").toString()), getObj);
				if(obj != null && obj instanceof DataSource) {
					datasource = (DataSource)obj;
				}
			} catch(Exception e) {
				log.warn("Exception during unserialize ", e);
			}
		}
		return datasource;
	}

	/**
	 * Converts DataSources of type SolrDocumentList to a List of DataSource objects
	 * deserializing to the object from string
	 * @param docList - SolrDocs to be converted
	 * @return List of DataSource objects; documents that fail to deserialize are skipped
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<DataSource> convertToDatasourceList(SolrDocumentList docList) {
		List<DataSource> datasourceList = new ArrayList<DataSource>();
		if(docList != null) {
			// Each document has its own try, so a failing document is skipped and the rest are
			// still read. Documents whose class is not a DataSource are skipped.
			for(SolrDocument s : docList) {
				try {
					String getObj = (String) s.get("datasourceConfig");
					Object obj = unSerialize(Class.forName(s.get("datasourceClass").toString()), getObj);
					if(obj != null && obj instanceof DataSource) {
						datasourceList.add((DataSource)obj);
					}
				} catch(Exception e) {
					log.warn("Exception during unserialize ", e);
				}
			}
		}
		return datasourceList;
	}

	/**
	 * Gives all the datasources available in Solr.
	 * @return List of DataSource objects - All available datasource
	 */
	public List<DataSource> getAllDataSources() {
		try {
			// fl limits the returned fields to the two that convertToDatasourceList reads. No
			// results give an empty list, while null means the query itself failed.
			String query = String.format("%s:%s",
					"docType", "datasource");
			String fl = String.format("%s,%s", "datasourceConfig", "datasourceClass");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList collectionDoc = DataSourceSolrBase.selectAll(qry);
			return convertToDatasourceList(collectionDoc);
		} catch(Exception e){
			log.error("getAllDataSources", e);
		}
		return null;
	}

	/**
	 * Get Collection by collect name.
	 * @return - Object Collection, if it exists, else null
	 */
	public com.telnerex.solr.datasource.Collection getCollection(String collectionName) {
		try {
			// The name is escaped so Solr query syntax inside it is matched as plain text. Only
			// the first matching document is converted.
			String query = String.format("%s:%s AND %s:%s",
					"docType", "collection", "collectionName", ClientUtils.escapeQueryChars(collectionName));
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			SolrDocument collectionDoc = DataSourceSolrBase.getFirstDocument(qry);
			return convertToCollection(collectionDoc);
		} catch(Exception e){
			log.error("getCollection", e);
		}
		return null;
	}

	/**
	 * Returns collection  insert map
	 * @param collection
	 * @param isMigrated
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private SolrInputDocument getCollectionInsertMap(
			com.telnerex.solr.datasource.Collection collection, boolean isMigrated) {

		// The first serialization of the collection is taken before any migration change and is
		// kept as collectionOrigObj.
		String collectionStr = serialize(collection);
		String collectionName = collection.getName();
		SolrInputDocument sdoc = new SolrInputDocument();

		if(isMigrated) {
			sdoc.addField("isMigrated", isMigrated);
			sdoc.addField("collectionOrigObj", collectionStr);
			// On migration, the datasource set held for this name is swapped for an empty set
			// while serialize runs again. The saved set is then put back, so collectionObj is
			// written during the swap and the shared map is unchanged afterwards.
			Set<DataSource> dsList = CollectionDataSourceMap.getDataSources(collection.getName());
			CollectionDataSourceMap.setDataSources(collection.getName(), new HashSet<DataSource>());
			collectionStr = serialize(collection);
			CollectionDataSourceMap.setDataSources(collection.getName(), dsList);
		}
		sdoc.addField("collectionId", collection.getId());
		sdoc.addField("collectionName", collectionName);
		sdoc.addField("collectionOrigName", collectionName);
		sdoc.addField("collectionObj", collectionStr);
		sdoc.addField("userId", "0");
		sdoc.addField("description", collection.getDescription());
		sdoc.addField("instanceDir", collection.getInstanceDir());
		sdoc.addField("docType", "collection");

		// The date's text is rewritten in Solr's UTC format by getSolrDataTimeStamp; a blank text
		// gives the current time. A null date throws here.
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getCreateDate().toString()))
		{
			sdoc.addField("createDate",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("createDate",getSolrDataTimeStamp(collection.getCreateDate().toString()));
		}
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getLastModified().toString()))
		{
			sdoc.addField("lastModified",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("lastModified",getSolrDataTimeStamp(collection.getLastModified().toString()));
		}
		// Key is the collection id plus "collection", so one document exists per collection id.
		sdoc.addField("contentid", collection.getId() + "collection");

		return sdoc;
	}

	public List<String> getCollectionNames() {
		// Null is returned only when the query or a conversion throws; a query with no matches
		// gives an empty list.
		List<String> retList = null;
		try {
			String query = String.format("%s:%s",
					"docType", "collection");
			String fl = String.format("%s",
					"collectionName");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList list = DataSourceSolrBase.selectAll(qry);
			retList = getCollectionNames(list);
		} catch(Exception e){
			log.error("getCollections", e);
		}
		return retList;
	}

	private List<String> getCollectionNames(SolrDocumentList list) {
		List<String> returnList = new ArrayList<String>();
		// A document without collectionName throws here, and the public overload turns that into
		// null.
		for(SolrDocument s : list) {
			returnList.add(s.get("collectionName").toString());
		}
		return returnList;
	}

	/**
	 * Get collections by type of Data source
	 * @param datasourceType
	 * @return
	 */
	public ArrayList<com.telnerex.solr.datasource.Collection> getCollectionsByDataSourceType(String datasourceType) {

		ArrayList<com.telnerex.solr.datasource.Collection> collections = new ArrayList<com.telnerex.solr.datasource.Collection>();

		try {
			// A blank type skips the query and gives an empty list, logging its size of 0.
			if(!CvSolrCommonUtils.StringNullOrWhiteSpace(datasourceType))
			{
				ArrayList<Map<String, Object>> retList = null;
				String query = String.format("%s:%s AND %s:%s", "docType",
						"collection", "datasourceType", ClientUtils.escapeQueryChars(datasourceType));
				String fl = String.format("%s,%s", "collectionName",
						"collectionObj");
				SolrQuery qry = new SolrQuery();
				qry.set("q", query);
				qry.set("fl", fl);
				SolrDocumentList list = DataSourceSolrBase.selectAll(qry);
				retList = convertSolrDocToListMap(list);
				if (retList != null && !retList.isEmpty() && retList.size() > 0) {
					Iterator<Map<String, Object>> iterator = retList.iterator();
					while (iterator.hasNext()) {
						Map<String, Object> map = iterator.next();
						// Documents whose collectionObj is missing or fails to parse are left out,
						// so the list can be shorter than the number of matching documents.
						com.telnerex.solr.datasource.Collection collection = convertToCollection(map);
						if (collection != null) {
							collections.add(collection);
						}
					}
				}
			}
			else
			{
				log.debug("Total number of collections returned for type {} : {}",datasourceType,collections.size());
			}
		}
		catch (Exception e)
		{
			log.error("getCollectionsByDataSourceType", e);
		}
		return collections;
	}

	/**
	 * Gives a list of contentIds for the crawl state (STOPPING | RUNNING | ABORTING | STARTING) from Solr
	 * @return List of contentIds of each record which has not been updated for unfinished doc status
	 */
	List<String> getContentIdToUpdateInvalidCrawlStates() {
		// Finds history documents still marked STOPPING, RUNNING, ABORTING or STARTING, and gives
		// back only their keys.
		List<String> contentIds = new ArrayList<String>();
		try {
			String query = String.format("%s:%s AND (crawl_state:STOPPING OR crawl_state:RUNNING OR crawl_state:ABORTING OR crawl_state:STARTING)", "docType", "datasourceHistory");
			String fl = String.format("%s", "contentid");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList docList = DataSourceSolrBase.select(qry);
			String val;
			if(docList != null && docList.getNumFound() > 0) {
				for(SolrDocument doc : docList) {
					// getFirstValue takes the first entry even when contentid is multi-valued;
					// documents without it are skipped.
					val = (String)doc.getFirstValue("contentid");
					if(val != null) {
						contentIds.add(val);
					}
				}
			}
		} catch(Exception e) {
			// The exception is not logged, and whatever ids were collected before it are still
			// returned.
			log.error("Error getting datasource history to update invalid crawl status..");
		}
		return contentIds;
	}

	/**
	 * Get DataSource by Id.
	 * @param datasourceId
	 * @return
	 */
	public DataSource getDataSource(Long datasourceId) {
		DataSource resp = null;
		try {
			// The cache is checked first; Solr is queried only on a miss.
			String cacheToken = com.telnerex.cache.CacheBase.getCacheToken(DS_CACHE_TOKEN_KEY, String.valueOf(datasourceId));
			resp = com.telnerex.cache.CacheBase.getConfigInstance().getCacheObject(cacheToken, DataSource.class);
			if(resp == null) {
				String query = String.format("%s:%s AND %s:%s",
						"docType", "datasource",
						"datasourceId", datasourceId);
				SolrQuery qry = new SolrQuery();
				qry.set("q", query);
				SolrDocument collectionDoc = DataSourceSolrBase.getFirstDocument(qry);
				resp = convertToDatasource(collectionDoc);
				// Only a found datasource is cached, so a missing id is queried again on every
				// call.
				if(resp != null) {
					com.telnerex.cache.CacheBase.getConfigInstance().addToCache(cacheToken, resp);
				}
			}
		} catch(Exception e){
			log.error("getDataSource", e);
		}
		return resp;
	}

	/**
	 * Get DataSource by collection name and Id.
	 * @param collectionName
	 * @param datasourceId
	 * @return
	 */
	public DataSource getDataSource(String collectionName, Long datasourceId) {
		// Unlike the single-argument overload, this lookup bypasses the cache and also requires
		// the collection name to match.
		try {
			String query = String.format("%s:%s AND %s:%s AND %s:%s",
					"docType", "datasource",
					"collectionName", ClientUtils.escapeQueryChars(collectionName),
					"datasourceId", datasourceId);
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			SolrDocument collectionDoc = DataSourceSolrBase.getFirstDocument(qry);
			return convertToDatasource(collectionDoc);
		} catch(Exception e){
			log.error("getDataSource", e);
		}
		return null;
	}

	/**
	 * Get Datasource history for given datasource id
	 * @param datasourceId
	 * @param count
	 * @return
	 */
	public List<Map<String,Object>>  getDatasourceHistory(int datasourceId, int count) {

		List<Map<String,Object>> returnList = null;
		String function = "getDatasourceHistory";
		try {
			// Matches history for the id that either lacks isCompletedJob, which is the case after
			// a closing state, or carries isUnfinishedJob, set by updateUnfinishedDocStatus. Jobs
			// still at false from STARTING are left out.
			String qry = String.format("(%s:%s AND %s:%s AND -%s:*) OR (%s:%s AND %s:%s AND %s:*)", "docType", "datasourceHistory",
					"datasourceId", datasourceId, "isCompletedJob", "docType", "datasourceHistory","datasourceId", datasourceId, "isUnfinishedJob");
			SolrQuery query = new SolrQuery();
			query.set("q", qry);
			query.addSort("crawl_started", SolrQuery.ORDER.desc);
			// count caps the rows, so newest-first sorting combined with this cap returns the most
			// recent count jobs.
			query.setRows(count);
			SolrDocumentList list = DataSourceSolrBase.select(query);
			returnList = convertSolrDocToListMap(list);
		} catch(Exception e) {
			log.error(function, e);
		}
		return returnList;
	}

	public List<Map<String,Object>>  getDatasourceHistoryByJobId(String jobId) {
		List<Map<String,Object>> returnList = null;
		String function = "getDatasourceHistoryByJobId";
		try {
			// Matches by the job_id written on STARTING; no row limit is set here.
			String qry = String.format("(%s:%s AND %s:%s)", "docType", "datasourceHistory",
					"job_id", ClientUtils.escapeQueryChars(jobId));
			SolrQuery query = new SolrQuery();
			query.set("q", qry);
			query.addSort("crawl_started", SolrQuery.ORDER.desc);
			SolrDocumentList list = DataSourceSolrBase.select(query);
			returnList = convertSolrDocToListMap(list);
		} catch(Exception e) {
			log.error(function, e);
		}
		return returnList;
	}

	public List<Map<String,Object>>  getDatasourceHistoryByJobIdAndType(String jobId, String type) {
		List<Map<String,Object>> returnList = null;
		String function = "getDatasourceHistoryByJobId";
		try {
			// Matches by the entity_jobid and entity_type fields copied from info on STARTING,
			// newest first.
			String qry = String.format("(%s:%s AND %s:%s AND %s:%s)", "docType", "datasourceHistory",
					"entity_jobid", ClientUtils.escapeQueryChars(jobId),"entity_type", ClientUtils.escapeQueryChars(type));
			SolrQuery query = new SolrQuery();
			query.set("q", qry);
			query.addSort("crawl_started", SolrQuery.ORDER.desc);
			SolrDocumentList list = DataSourceSolrBase.select(query);
			returnList = convertSolrDocToListMap(list);
		} catch(Exception e) {
			log.error(function, e);
		}
		return returnList;
	}

	/**
	 * DataSourceHistory insert map
	 * @param collection
	 * @param ds
	 * @param insertTime
	 * @param attribute
	 * @return
	 */
	private SolrInputDocument getDataSourceHistoryInsertMap(
			com.telnerex.solr.datasource.Collection collection,
			DataSource ds, String insertTime, int attribute) {
		// Builds a collectionHistory document that records a datasource change in a collection.
		SolrInputDocument sdoc = new SolrInputDocument();
		// A null insertTime means the current time. contentid is built from this second-resolution
		// value plus a random part, so history documents written in the same second stay distinct.
		insertTime = getSolrDataTimeStamp(insertTime);
		sdoc.addField("insertTime", insertTime);
		sdoc.addField("collectionName", collection.getName());
		sdoc.addField("collectionId", collection.getId());
		sdoc.addField("collectionOrigName", collection.getName());
		// A null datasource leaves out every datasource field, so the record then describes only
		// the collection.
		if(ds != null) {
			sdoc.addField("datasourceConfig", serialize(ds));
			sdoc.addField("datasourceClass", ds.getClass().getName());
			sdoc.addField("datasourceName", ds.getDisplayName());
			sdoc.addField("datasourceType", ds.getCrawlerType());
			sdoc.addField("datasourceId", ds.getId());
			sdoc.addField("description", ds.getJobNameKey());
		}
		sdoc.addField("userId", "0");
		sdoc.addField("docType", "collectionHistory");
		sdoc.addField("contentid", insertTime + UUID.randomUUID().toString() + "collectionHistory");
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getCreateDate().toString()))
		{
			sdoc.addField("createDate",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("createDate",getSolrDataTimeStamp(collection.getCreateDate().toString()));
		}
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getLastModified().toString()))
		{
			sdoc.addField("lastModified",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("lastModified",getSolrDataTimeStamp(collection.getLastModified().toString()));
		}
		// attribute is stored as given; the callers in this class pass 0.
		sdoc.addField("attribute", attribute);
		return sdoc;
	}

	private SolrInputDocument getDataSourceInsertMap(
			com.telnerex.solr.datasource.Collection collection,
			DataSource ds) {
		// Key is the datasource id plus "datasource", the same key that getDataSourceUpdateMap
		// builds, so a later update addresses this document.
		SolrInputDocument sdoc = new SolrInputDocument();
		sdoc.addField("collectionName", collection.getName());
		sdoc.addField("collectionId", collection.getId());
		sdoc.addField("collectionOrigName", collection.getName());
		// Keeps both the JSON and the concrete class name, which convertToDatasource needs to
		// rebuild the subtype.
		sdoc.addField("datasourceConfig", serialize(ds));
		sdoc.addField("datasourceClass", ds.getClass().getName());
		sdoc.addField("userId", "0");
		sdoc.addField("docType", "datasource");
		sdoc.addField("datasourceName", ds.getDisplayName());
		sdoc.addField("datasourceType", ds.getCrawlerType());
		sdoc.addField("datasourceId", ds.getId());
		sdoc.addField("description", ds.getJobNameKey());
		sdoc.addField("contentid", ds.getId() + "datasource");
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getCreateDate().toString()))
		{
			sdoc.addField("createDate",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("createDate",getSolrDataTimeStamp(collection.getCreateDate().toString()));
		}
		if(CvSolrCommonUtils.StringNullOrWhiteSpace(collection.getLastModified().toString()))
		{
			sdoc.addField("lastModified",getSolrDataTimeStamp(null));
		}
		else {
			sdoc.addField("lastModified",getSolrDataTimeStamp(collection.getLastModified().toString()));
		}
		return sdoc;
	}


	/**
	 * Get DataSources by collection name
	 * @param collectionName
	 * @return
	 */
	public List<DataSource> getDataSources(String collectionName) {
		// Returns every datasource stored under the escaped collection name; removeCollection
		// relies on this list to remove them one by one.
		try {
			String query = String.format("%s:%s AND %s:%s",
					"docType", "datasource",
					"collectionName", ClientUtils.escapeQueryChars(collectionName));
			String fl = String.format("%s,%s", "datasourceConfig", "datasourceClass");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList collectionDoc = DataSourceSolrBase.selectAll(qry);
			return convertToDatasourceList(collectionDoc);
		} catch(Exception e){
			log.error("getDataSources", e);
		}
		return null;
	}

	/**
	 * get Data Sources by type
	 * @param datasourceType
	 * @return
	 */
	public List<DataSource> getDataSourcesByType(String datasourceType) {
		try {
			// Same read path as getDataSources, filtered on datasourceType instead.
			String query = String.format("%s:%s AND %s:%s",
					"docType", "datasource",
					"datasourceType", ClientUtils.escapeQueryChars(datasourceType));
			String fl = String.format("%s,%s", "datasourceConfig", "datasourceClass");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList collectionDoc = DataSourceSolrBase.selectAll(qry);
			return convertToDatasourceList(collectionDoc);
		} catch(Exception e){
			log.error("getDataSources", e);
		}
		return null;
	}

	/**
	 * Get Data Source by name
	 * @param datasourceName
	 * @return
	 */
	public List<DataSource> getDataSourcesFromName(String datasourceName) {
		try {
			// Matches on the escaped display name, so datasources sharing a name in different
			// collections are all returned.
			String query = String.format("%s:%s AND %s:%s",
					"docType", "datasource",
					"datasourceName", ClientUtils.escapeQueryChars(datasourceName));
			String fl = String.format("%s,%s", "datasourceConfig", "datasourceClass");
			SolrQuery qry = new SolrQuery();
			qry.set("q", query);
			qry.set("fl", fl);
			SolrDocumentList collectionDoc = DataSourceSolrBase.selectAll(qry);
			return convertToDatasourceList(collectionDoc);
		} catch(Exception e){
			log.error("getDataSources", e);
		}
		return null;
	}

	private SolrInputDocument getDataSourceUpdateMap(DataSource ds) {
		// Partial document: contentid picks the existing datasource document, and only the stored
		// JSON and updateTime change, while names, type and dates stay as first written.
		SolrInputDocument sdoc = new SolrInputDocument();
		sdoc.addField("contentid",ds.getId()
				+ "datasource");
		// Atomic set, so the new JSON replaces the old value instead of being added beside it.
		sdoc.addField("datasourceConfig", atomicUpdateJSONGenerator("set",serialize(ds)));
		sdoc.addField("updateTime", getSolrDataTimeStamp(null));

		return sdoc;
	}

	/**
	 * method to generate current time stamp(date) in Solr understandable format.
	 * @param date
	 * @return
	 */
	public String getSolrDataTimeStamp(String date) {

		// Output is always UTC in Solr's "yyyy-MM-dd'T'HH:mm:ss'Z'" form, and a null input gives
		// the current time.
		SimpleDateFormat formatUTC = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		if(date != null) {
			String returnDate = null;
			// Tries the Date.toString-like pattern first, then the "yyyy-MM-dd HH:mm:ss.S"
			// pattern, which is read in the JVM's default zone. With a default zone of +02:00,
			// "12:00:00.0" comes out as "10:00:00Z".
			SimpleDateFormat H2formatUTC = new SimpleDateFormat(
					"EEE MMM dd HH:mm:ss ZZZ yyyy", Locale.US);
			try{
				Date parsedData = H2formatUTC.parse(date);
				returnDate = formatUTC.format(parsedData);
			}
			catch(Exception e){
				try
				{
					H2formatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S",Locale.US);
					Date parsedData = H2formatUTC.parse(date);
					returnDate = formatUTC.format(parsedData);
				}catch(Exception e1)
				{
					log.error("getSolrDataTimeStamp():: None of the date formats matched format for " + date + ", so creating a new Date. This is a non-fatal error", e);
					// Input that fits neither pattern does not throw; the current time is stored
					// instead.
					returnDate = formatUTC.format(new Date());
				}

			}
			return returnDate;
		}
		return formatUTC.format(new Date());
	}
	/**
	 * insert only the collection document to collection index
	 *
	 * @param collection
	 * @param dataSourceName
	 * @param isMigrated
	 * @param docs
	 * @return
	 * @throws Exception
	 */
	public boolean insertOnlyCollection(com.telnerex.solr.datasource.Collection collection, String dataSourceName,
			boolean isMigrated, List<SolrInputDocument> docs) throws Exception {
		// Gives false without writing when a collection with the same name already exists.
		boolean returnValue = false;
		String collectionName = collection.getName();
		boolean isExists = isCollectionExists(collectionName);
		if(isExists) {
			log.warn("Collection {} already exists", collectionName);
			returnValue = false;
		}
		else {
			SolrInputDocument sdoc = getCollectionInsertMap(collection, isMigrated);
			// In migration mode, the document is appended to docs for the caller to write, and
			// true is returned without a write here.
			if(isMigrated) {
				docs.add(sdoc);
				returnValue = true;
			}
			else {
				returnValue = DataSourceSolrBase.update(sdoc);
			}
			// The soft commit runs in both modes, so a later isCollectionExists can see a
			// collection written directly.
			DataSourceSolrBase.softCommit(true);
			log.debug("Collection {} added successfully", collectionName);
		}
		return returnValue;
	}

	public boolean isCollectionExists(String collectionName) {
		try {
			// Any failure in the existence check is logged and treated as the collection not
			// existing.
			return base.checkIfExists("collectionName", collectionName, "collection");
		} catch(Exception e){
			log.error("getCollection", e);
		}
		return false;
	}

	/**
	 * Remove Collection
	 *
	 * @param collection
	 * @return
	 */
	public boolean removeCollection(com.telnerex.solr.datasource.Collection collection) {
		String function = "DataSourceSolrQuery:removeCollection";
		boolean retValue = false;
		try {
			// A null collection throws here and gives false.
			String collectionName = collection.getName();
			boolean isExists = isCollectionExists(collectionName);

			if(!isExists) {
				log.warn("Collection {} doesnt exists", collectionName);
				retValue = false;
			}
			else {
				// Each datasource is removed first so that every one writes its own history and
				// its cache entry is cleared. A null list throws, and the method gives false.
				List<DataSource> dataSources = getDataSources(collectionName);
				for (DataSource ds : dataSources) {
					removeDataSource(collectionName, ds);
				}
				String query = String.format("%s:%s", "collectionName",
						ClientUtils.escapeQueryChars(collectionName));

				// Deletes every document carrying this collectionName, including the collection
				// document and collectionHistory records. datasourceHistory documents written on
				// STARTING have no collectionName and stay.
				base.deleteByQuery(query);

				DataSourceSolrBase.softCommit(true);

				retValue = true;
			}
		} catch (Exception e) {
			log.error(function, e);
			retValue = false;
		}
		return retValue;
	}


	/**
	 * Remove DataSource
	 *
	 * @param collectionName
	 * @param dataSource
	 * @return
	 */
	public boolean removeDataSource(String collectionName, DataSource dataSource) {
		String function = "DataSourceSolrQuery:removeDataSource";
		boolean retValue = false;
		try {
			boolean isExists = isCollectionExists(collectionName);
			if(!isExists) {
				log.error("Collection [{}] doesnt exists", collectionName);
				retValue = false;
			}
			else {
				// Deletes every document with this datasource id except the shared commonContentId
				// document. That covers the datasource document and its history documents that
				// carry the same datasourceId.
				String query = String.format("%s:%s AND -%s:%s", "datasourceId",
						ClientUtils.escapeQueryChars(String.valueOf(dataSource.getDataSourceId())),"contentid", DataSourceSolrBase.commonContentId);

				base.deleteByQuery(query);

				// This commit must come before the check below, or the deleted datasource could
				// still be counted as present.
				DataSourceSolrBase.softCommit();

				// If other datasources remain, a collectionHistory record of this removal is
				// written; a null from getCollection throws there and gives false.
				if(base.checkIfExists("collectionName", collectionName, "datasource")) {
					DataSourceSolrBase.update(getDataSourceHistoryInsertMap(getCollection(collectionName),
							dataSource,null,0));
				}
				else {

					//If no datasources found with given collection, remove collection document as well.
					query = String.format("%s:%s", "collectionName",
							ClientUtils.escapeQueryChars(collectionName));

					// The last datasource is gone, so every document under the collection name is
					// deleted too.
					base.deleteByQuery(query);
					log.debug(String.format("Collection [%s] deleted successfully, after removing datasource [%s].."
							,collectionName,dataSource.getDataSourceId()));
				}
				DataSourceSolrBase.softCommit(true);
				// The cache entry is keyed by getDataSourceId here, while getDataSource(Long) keys
				// it by the id it was given.
				com.telnerex.cache.CacheBase.getConfigInstance().removeFromCache(com.telnerex.cache.CacheBase
						.getCacheToken(DS_CACHE_TOKEN_KEY, String.valueOf(dataSource.getDataSourceId())));
				retValue = true;
			}
		} catch (Exception e) {
			log.error(function, e);
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Does nothing.
	 */
	public void updateCidToAborted(List<String> id) {
	}

	/**
	 * Update DataSource
	 *
	 * @param collection
	 * @param ds
	 * @param createHistory
	 * @param isMigrated
	 * @param docs
	 * @return
	 */
	public boolean updateDataSource(com.telnerex.solr.datasource.Collection collection, DataSource ds,
			boolean createHistory, boolean isMigrated, List<SolrInputDocument> docs) {
		String function = "DataSourceSolrQuery:updateDataSource";
		boolean retValue = false;
		try {
			String collectionName = collection.getName();
			String datasourceName = ds.getDisplayName();
			// Migration skips the existence check, because the collection document may still be
			// waiting in docs and not yet written.
			boolean isExists = isMigrated || isCollectionExists(collectionName);

			if(!isExists) {
				log.error("Collection {} doesnt exists", collectionName);
			}
			else {
				// An existing datasource is matched by collection and display name. When none is
				// found a full document is inserted; otherwise only the stored JSON is changed.
				String query = String.format("%s:%s AND %s:%s AND %s:%s",
						"docType", "datasource",
						"collectionName", ClientUtils.escapeQueryChars(collectionName),
						"datasourceName", ClientUtils.escapeQueryChars(datasourceName));
				SolrInputDocument sdoc = null;
				if(!base.checkIfExists(query)) {
					sdoc = getDataSourceInsertMap(collection, ds);
				}
				else {
					sdoc = getDataSourceUpdateMap(ds);
				}
				// In migration mode the document is handed back through docs and true is returned;
				// otherwise the result of the direct write is returned.
				if(isMigrated) {
					sdoc.addField("isMigrated", isMigrated);
					docs.add(sdoc);
					retValue = true;
				}
				else {
					retValue = DataSourceSolrBase.update(sdoc);
				}
				// The history record is written directly, even in migration mode.
				if(createHistory) {
					DataSourceSolrBase.update(getDataSourceHistoryInsertMap(collection,
							ds,null,0));
				}
				DataSourceSolrBase.softCommit(true);
				// Clears the cached copy so the next getDataSource(Long) reads the new JSON from
				// Solr.
				com.telnerex.cache.CacheBase.getConfigInstance().removeFromCache(com.telnerex.cache.CacheBase
						.getCacheToken(DS_CACHE_TOKEN_KEY, String.valueOf(ds.getDataSourceId())));
			}
		} catch (Exception e) {
			log.error(function, e);
		}
		// Gives false when the collection is missing or any step throws.
		return retValue;
	}

	/**
	 * Update all unfinished docs with finished status
	 */
	public boolean updateUnfinishedDocStatus() {
		String function = "SolrQuery:updateUnfinishedDocStatus";
		boolean retValue = true;
		try {
			// softCommit=true is passed with the request, so the changes become visible without a
			// separate commit.
			ModifiableSolrParams params = new ModifiableSolrParams();
			params.set("softCommit", "true");

			// The XML message names a query for documents that have isCompletedJob or are in
			// STOPPING, RUNNING or STARTING. For those it sets isCompletedJob to null,
			// isUnfinishedJob to true and crawl_state to STOPPED; isUnfinishedJob is what
			// getDatasourceHistory matches to list them.
			StringBuilder xml = new StringBuilder("<add><doc><query increaseTick=\"false\">isCompletedJob:* OR crawl_state:STOPPING OR crawl_state:RUNNING OR crawl_state:STARTING</query>");

			xml.append("<field name=\"isCompletedJob\" update=\"set\">null</field>");
			xml.append("<field name=\"isUnfinishedJob\" update=\"set\">true</field>");
			xml.append("<field name=\"crawl_state\" update=\"set\">" + CrawlStatus.JobState.STOPPED.toString() + "</field>");

			xml.append("</doc></add>");

			// The result is whatever streamAtomicUpdate reports, and an exception gives false.
			retValue = this.base.streamAtomicUpdate(params, xml.toString());
		} catch (Exception e) {
			log.error(function, e);
			retValue = false;
		}
		return retValue;
	}
}
