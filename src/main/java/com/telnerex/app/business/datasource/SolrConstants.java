/*
 * Holds the string keys for fields of the datasource, collection, history and NextId documents,
 * the document-type names, and the Solr atomic-update operation names. The class is only static
 * final String constants plus one enum, with no state or behavior, so callers read these values
 * directly when building or reading documents.
 */
package com.telnerex.app.business.datasource;

public class SolrConstants {
	/* 
	 * Constants used while insert/fetch DataSource document
	 */
	
	public static final String DATASOURCE_TYPE = "datasourceType";
	public static final String DATASOURCE_NAME = "datasourceName";
	public static final String DATASOURCE_ID = "datasourceId";
	public static final String DEFAULT_ID = "defaultId";
	/**
	 * The stored key is "datasourceConfig" even though the constant is named DATASOURCE_INFO, so
	 * raw queries must use the string value, not the constant name.
	 */
	public static final String DATASOURCE_INFO = "datasourceConfig";
	public static final String DATASOURCE_CLASS = "datasourceClass";
	public static final String COLLECTION_ID = "collectionId";
	public static final String COLLECTION_NAME = "collectionName";
	public static final String COLLECTION_ORIG_NAME = "collectionOrigName";
	public static final String COLLECTION_MAP = "collectionMap";
	public static final String COLLECTION_OBJ = "collectionObj";
	public static final String COLLECTION_ORIG_OBJ = "collectionOrigObj";
	public static final String INSTANCE_DIR = "instanceDir";
	public static final String COMPLETED_JOB = "isCompletedJob";
	public static final String UNFINISHED_JOB = "isUnfinishedJob";
	public static final String MIGRATED_JOB = "isMigrated";
	/**
	 * Trailing whitespace after this constant is outside the string, so the key is exactly
	 * "userId".
	 */
	public static final String USER_ID = "userId";	
	public static final String DESCRIPTION = "description";
	public static final String ATTRIBUTE = "attribute";
	public static final String ERR_DETAILS = "errorDetails";
	public static final String ERR_CODE = "errorCode";

	// Constants used while fetching/inserting DataSource History document
	public static final String JOB_ID = "job_id";
	
	// Constants used for similar type of documents
	public static final String DOCUMENT_TYPE_DATASOURCE_HISTORY = "datasourceHistory";
	/**
	 * Document-type names, kept next to the DOC_TYPE key below.
	 */
	public static final String DOCUMENT_TYPE_DATASOURCE = "datasource";
	public static final String DOCUMENT_TYPE_COLLECTION = "collection";
	public static final String DOCUMENT_TYPE_COLLECTION_HISTORY = "collectionHistory";
	public static final String DOCUMENT_TYPE_MATH_ANALYTICS_JOB_INFO = "mathAnalyticsJobInfo";
	public static final String DOCUMENT_TYPE_SEARCH_VIEW = "searchView";
	
	public static final String ADDED_TIME = "addedTime";
	public static final String CREATED_DATE = "createDate";
	public static final String UPDATE_TIME = "updateTime";
	public static final String INSERT_TIME = "insertTime";
	public static final String LAST_MODIFIED = "lastModified";
	public static final String DOC_TYPE = "docType";
	
	public static final String VIEW_ID = "viewId";
	public static final String HISTORY_ID = "historyId";
	public static final String CUSTOM_VIEW_ID = "customViewId";
	
	// Constants used while fetching jobConfig field from Datasource
	public static final String JOB_CONFIG = "jobConfig";
	
	/**
	 * All lowercase; the same literal is the default sort field in CvCSVExporter ("contentid
	 * asc"), so renaming it here does not change that default.
	 */
	public static final String CONTENT_ID = "contentid";
	
	// Constants used to fetch/insert NextId document
	public static final String DEFAULT_NEXTID = "defaultNextId";
	public static final String COLLECTION_NEXTID = "collectionNextId";
	public static final String DATASOURCE_NEXTID = "datasourceNextId";
	public static final String HISTORY_NEXTID = "historyNextId";

	// Constants used for atomic update
	public static final String ATOMIC_UPDATE_SET = "set";
	/**
	 * These four values match Solr's atomic-update modifiers (set, add, inc, remove), which Solr
	 * recognises only by these exact names.
	 */
	public static final String ATOMIC_UPDATE_ADD = "add";
	public static final String ATOMIC_UPDATE_INC = "inc";
	public static final String ATOMIC_UPDATE_REMOVE = "remove";
	
	// Constants used while fetching/inserting upgradeStatus
	public static final String UPGRADE_COMPLETE = "upgradeComplete";
	public static final String HISTORY_UPGRADE_COMPLETE = "historyUpgradeComplete";

	/**
	 * Snake_case like JOB_ID, so it must be copied exactly rather than guessed from the camelCase
	 * pattern.
	 */
	public static final String NO_OF_POLLS = "no_of_polls";
	public static final String SEA_PUSH_COUNTER = "sea_push_counter";
	
	public static final String TYPE= "type";
	
	/**
	 * Its four constants line up by name with the four NextId keys above.
	 */
	public enum GETNEXTID_TYPE{
		DEFAULT,
		COLLECTION,
		DATASOURCE,
		HISTORY
	}

}
