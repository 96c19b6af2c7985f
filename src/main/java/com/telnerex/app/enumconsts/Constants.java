/*
 * Gathers the program's shared configuration: directory and file paths built on the home folders
 * inherited from CvSolrConstants, system-property names with their resolved values, and string
 * keys and codes used elsewhere. Fields that call System.getProperty are read once, when the class
 * initializes. Later property changes don't reach them, and each field builds only on fields
 * declared above it. Literal constants are inlined into callers at compile time, so changing one
 * means recompiling its users. Two helpers read properties at call time, and getLogLevel maps a
 * number to a log4j Level.
 */
package com.telnerex.app.enumconsts;

import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.TryParse;

import java.io.File;

import org.apache.log4j.Level;

/**
 * Implementing CvSolrConstants brings CV_HOME, CV_APP_HOME, CV_DATA_HOME and CV_CONF_HOME into
 * scope unqualified, and most derived paths below start from one of them.
 */
public class Constants implements CvSolrConstants {
	public static class CommonSchemaField {
		public static final String DATA_SOURCE_TYPE = "data_source_type";
		public static final String DATA_SOURCE_NAME = "data_source_name";
		public static final String DATA_SOURCE = "data_source";
		public static final String CONTENTID = "contentid";
	}

	/**
	 * TYPE and CORENAME hold the same strings as ParamConstants.REQUEST_TYPE and
	 * ParamConstants.COLLECTION_NAME.
	 */
	public static class InputCollection {
		public static final String ID = "id";
		public static final String TYPE = "type";
		public static final String CORENAME = "corename";
		public static final String OPERATION_TYPE = "operationtype";
		public static final String CUSTOM_NEW_ID = "customNewId";
		public static final String EMPTY_DATASOURCE = "emptydatasource";
	}

	/**
	 * Status codes and phase codes overlap: ROC_PHASE and CREATED are both 1, so compare a phase
	 * only with a phase and a status only with a status.
	 */
	public static class MathAnalyticsJobStatus {
		public static final int CREATED = 1;
		public static final int RUNNING = 2;
		public static final int COMPLETED = 3;
		public static final int PENDING = 4;
		public static final int FAILED = 5;
		public static final int CRAWL_PHASE = 0;
		public static final int ROC_PHASE = 1;
	}

	public static final String CV_WEBCLIENT_WAR_NAME = "cvWebClientWar";
	public static final String CV_SOLR_ROOT_NAME = "cvSolrRoot";
	public static final String CV_ORIG_FILE_PATH_NAME = "cvOrigPath";
	public static final String CV_BACKUP_PATH_NAME = "cvBackUpPath";
	private static final String CV_PS_TOOLS_NAME = "PsTools";
	public static final String CV_LOG_PATH_NAME = "cvLogPath";
	public static final String IS_DEV_MODE_NAME = "devMode";
	public static final String DEV_MODE_PASSWORD_NAME = "devModePassword";
	public static final String CV_WEBCLIENT_WAR_DEFAULT_VALUE = CV_HOME + File.separator + "webapps" + File.separator + "client";
	/**
	 * Falls back to CV_HOME/webapps/client only when cvWebClientWar is unset; a property set to an
	 * empty string is kept as is.
	 */
	public static final String CV_WEBCLIENT_WAR = System.getProperty(CV_WEBCLIENT_WAR_NAME, CV_WEBCLIENT_WAR_DEFAULT_VALUE);
	public static final String CV_SOLR_ROOT_DEFAULT_VALUE = CV_HOME + File.separator + "webapps" + File.separator + "server";
	public static final String CV_SOLR_ROOT = System.getProperty(CV_SOLR_ROOT_NAME, CV_SOLR_ROOT_DEFAULT_VALUE);
	public static final String CV_ORIG_FILE_PATH_DEFAULT_VALUE = CV_APP_HOME + File.separator + "template";
	public static final String CV_ORIG_FILE_PATH = System.getProperty(CV_ORIG_FILE_PATH_NAME, CV_ORIG_FILE_PATH_DEFAULT_VALUE);
	/**
	 * Has no default, so it stays null unless cvBackUpPath is set, and readers must handle null.
	 */
	public static final String CV_BACKUP_PATH = System.getProperty(CV_BACKUP_PATH_NAME);
	/**
	 * Falls back to CV_DATA_HOME/Logs; CV_FS_CRAWLER_LOG_FOLDER appends fs to whichever value
	 * wins.
	 */
	public static final String CV_LOG_PATH = System.getProperty(CV_LOG_PATH_NAME, CV_DATA_HOME + File.separator + "Logs");
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" give
	 * false.
	 */
	public static final boolean IS_DEV_MODE = Boolean.parseBoolean(System.getProperty(IS_DEV_MODE_NAME, "false"));
	public static final String DEV_MODE_PASSWORD = System.getProperty(DEV_MODE_PASSWORD_NAME);
	/**
	 * Resolves to the same path as CV_CORE_DATA_HOME, CV_DATA_HOME/solr/core.
	 */
	public static final String CV_ANALYTICS_SOLR_BASEDIR = CV_DATA_HOME + File.separator + "solr" + File.separator + "core";
	private static final String CV_THIRD_PARTY_NAME = "ThirdParty";
	/**
	 * Unlike IS_DEV_MODE, parsing goes through TryParse.bool, with false as the fallback argument.
	 */
	public static final Boolean ENABLE_DEBUG = TryParse.bool(System.getProperty("EnableDebug"), false);
	public static final String CV_FS_CRAWLER_LOG_FOLDER = CV_LOG_PATH + File.separator + "fs";
	public static final String CV_SOLR_HOME = CV_CONF_HOME + File.separator + "solr";
	public static final String CV_SOLR_CONFIGSETS_HOME = CV_SOLR_HOME + File.separator + "configsets";
	/**
	 * Not final and starts empty. What readers see depends on code that assigns it first, and one
	 * value is shared by every user of the class.
	 */
	public static String CV_SOLR_CONFIG_FILE = "";
	public static final String CV_CORE_DATA_HOME = CV_DATA_HOME + File.separator + "solr" + File.separator + "core";
	/**
	 * With cvSolrRoot unset this becomes CV_HOME/webapps/server/WEB-INF/web.xml; it follows the
	 * property because CV_SOLR_ROOT is resolved above.
	 */
	public static final String CV_SOLR_WEB_XML = CV_SOLR_ROOT + File.separator + "WEB-INF" + File.separator + "web.xml";
	public static final String CV_DUMP_HOME = CV_DATA_HOME + File.separator + "cvdump";
	public static final String CV_H2DB_HOME = CV_DATA_HOME + File.separator + "h2database";
	public static final String CV_H2DB_NAME = "cvh2db";
	public static final String CV_H2DB_FULLNAME = CV_H2DB_HOME + File.separator + CV_H2DB_NAME;
	public static final String BACKUP_HOME_FOLDER = CV_DATA_HOME + File.separator + "backup";
	public static final String CRAWLER4J_DATA_HOME = CV_DATA_HOME + File.separator + "web" + File.separator + "crawler4j";
	public static final String FILESYSTEM_DATA_HOME = CV_DATA_HOME + File.separator + "fs";
	public static final String UPLOAD_DATA_HOME = CV_DATA_HOME + File.separator + "uploadfiles";
	public static final String CSV_EXTRACT_DATA_HOME = CV_DATA_HOME + File.separator + "csv" + File.separator + "extract";
	/**
	 * The three backup folders nest under BACKUP_HOME_FOLDER, e.g.
	 * CV_DATA_HOME/backup/Core_backup.
	 */
	public static final String CORE_BACKUP_FOLDER = BACKUP_HOME_FOLDER + File.separator + "Core_backup";
	public static final String CONF_BACKUP_FOLDER = BACKUP_HOME_FOLDER + File.separator + "Conf_backup";
	public static final String CVDUMP_BACKUP_FOLDER = BACKUP_HOME_FOLDER + File.separator + "cvdump_backup";
	public static final String CV_SOLR_JDBC_HOME = CV_SOLR_HOME + File.separator + "lib" + File.separator + "jdbc";
	public static final String CV_SOLR_CONF_LIB_HOME = CV_SOLR_HOME + File.separator + "lib";
	public static final String CV_SHARED_LIB_HOME = CV_APP_HOME + File.separator + "sharedLib";
	public static final String SEA_SETTING_FILE = CV_DATA_HOME + File.separator + "setting" + File.separator + "setting.properties";
	public static final String CV_THIRD_PARTY = CV_APP_HOME + File.separator + CV_THIRD_PARTY_NAME;
	/**
	 * Built from the two private name pieces as CV_APP_HOME/ThirdParty/PsTools.
	 */
	public static final String CV_PS_TOOLS = CV_THIRD_PARTY + File.separator + CV_PS_TOOLS_NAME;
	public static final String CV_CUSTOM_CRAWLERS = CV_APP_HOME + File.separator + "Crawlers";
	public static final String CV_LOOKUP_PARAM = "lookupParams";
	public static final String CV_TOKENIZE_PATH_PARAM = "tokenizePath";

	public static final String FIELD_NAME_ISFILE = "IsFile";

	public static final String FIELD_NAME_ISFOLDER = "IsFolder";

	/**
	 * Reads the property on every call, so unlike the static fields it sees values set after class
	 * initialization; the raw string and defaultVal go to TryParse.bool.
	 */
	public static Boolean GetBoolProperty(String key, Boolean defaultVal) {
		return TryParse.bool(System.getProperty(key), defaultVal);
	}

	/**
	 * Maps a number to a log4j Level by ascending upper bounds: null or below 1 gives OFF, 1
	 * ERROR, 2 WARN, 3-4 INFO, 5-7 DEBUG, 8-9 TRACE, 10 and above ALL. For example, 6 passes the
	 * bounds 1, 2 and 4 and stops at 7, giving DEBUG.
	 */
	public static Level getLogLevel(Integer logLevel) {
		// The null test must stay first: || short-circuits, so no later comparison unboxes a null
		// Integer.
		if (logLevel == null || logLevel < 1)
			return Level.OFF;
		else if (logLevel <= 1)
			return Level.ERROR;
		else if (logLevel <= 2)
			return Level.WARN;
		else if (logLevel <= 4)
			return Level.INFO;
		else if (logLevel <= 7)
			return Level.DEBUG;
		else if (logLevel <= 9)
			return Level.TRACE;
		else
			return Level.ALL;
	}

	/**
	 * Returns null for an unset key; System.getProperty throws on a null or empty key.
	 */
	public static String GetStringProperty(String key) {
		return System.getProperty(key);
	}

	public static final String FM_DS = "fm.ds";
	public static final String CV_COPY = "cv.copy.";
	public static final String UPDATE_CHAIN = "update.chain";
	public static final String CV_UPDATE_CHAIN = "cv-update-chain";
	public static final String CV_DOC_UPDATE_CHAIN = "cvdoc-crawler";
	public static final String CSV_APPLICATION_TYPE = "application/csv";
	public static final String CV_CSV_APPLICATION_TYPE = "application/cvcsvupdate";
	public static final String CV_CSV_SOLR_OPERATION_TYPE = "operation_type";
	public static final String PSEXEC = "PsExec.exe";
	public static final String FSCRAWLER = "Fscrawler.exe ";
	public static final String CV_SOLR_EXTENSION = "cv.solr.extension";
	public static final String CV_LITERAL = "cv.literal.";
	public static final String ENABLE_DOC_CRAWL = "enableDocCrawler";
	public static final String CV_STRIP_TIME = "cv.strip.time";
	public static final String CV_DATE_FORMATTER = "cv.date.format";

	// Logging

	public static final String LOGGER_ID = "DataCube";
	public static final String LOGGER_NAME = "com.telnerex";
	public static final String LOG_APPENDER_NAME = "DataCube";
	public static final String DEFAULT_REG_KEY = "MediaAgent";

	public static final String LOOKUP_PARAMS = "lookupparams";
	public static final String SOURCE_TYPE = "sourcetype";
	public static final String SOLR_TYPE = "solr";
	public static final String EXTR_TYPE = "external";
	public static final String META_PARAM_COUNT = "$count$";
	public static final String DO_LOOKUP = "dolookup";

	public static final String CONNECTION_TIMEOUT = "http.socket.timeout";
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	public static final String ENCODING = "UTF-8";

	public static final int ENCRYPTION_CHUNK_SIZE = 128;

	public static final String DEFAULT_DATATYPE = "String";
	public static final String IS_ARRAY = "isArray";
	public static final String FIELD_NAME = "fieldName";
	public static final String JSON_PATH = "jsonPath";
	public static final String DATA_TYPE = "dataType";
	public static final String JSON_ARRAY = "jsonArray";
	public static final String JSON_ARRAY_REQ = "jsonArrayReq";
	public static final String JSON_KEY_REQ = "jsonKeyReq";
	public static final String JSON_ROOT = "/";
	public static final String JSON_SOLR_FIELD_CONCAT = "_";
	public static final String COMPLETE_JSON_DATA = "completeJsonData";
	public static final String HTTP_INCREMENTAL_URL = "HTTPIncrementalUrl";
	public static final String COMMCELLID = "commcellId";
	public static final String METAINFO_REQUEST_TYPE = "requestType";

	public static final String FETCH_DB_TABLES = "fetchDBTables";
	public static final String FETCH_DB_VIEWS = "fetchDBViews";
	/**
	 * These strings match the JDBC DatabaseMetaData result-set columns TABLE_SCHEM, TABLE_CAT,
	 * TABLE_NAME, COLUMN_NAME and DATA_TYPE, and TABLE and VIEW are its table type names.
	 */
	public static final String TABLE_SCHEMA = "TABLE_SCHEM";
	public static final String TABLE_CAT = "TABLE_CAT";
	public static final String TABLE_NAME = "TABLE_NAME";
	public static final String TABLE = "TABLE";
	public static final String VIEW = "VIEW";
	public static final String COLUMN_NAME = "COLUMN_NAME";
	public static final String DB_DATA_TYPE = "DATA_TYPE";
	public static final String NEW_CORE = "newcore";
	public static final String SQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static final String SQL_SERVER_URL_FORMAT = "jdbc:sqlserver://{0};instanceName={1};databaseName={2}";
	public static final String DB_NAME = "dbName";
	public static final String COMMSERV = "CommServ";

}
