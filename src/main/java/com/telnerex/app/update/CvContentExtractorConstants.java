/*
 * Holds the string keys shared by the content-analysis code: document field names, keys into
 * request and response values, property names, multipart part names and defaults. The constants
 * carry no logic, so renaming a value changes which field, property or part the other classes read
 * or write.
 */
package com.telnerex.app.update;

public class CvContentExtractorConstants
{
	/**
	 * Name of the multipart text part that holds the JSON config; PAYLOAD_PREFIX uses the same
	 * name.
	 */
	public static final String CECONFIGPARAM = "CEConfigParams";
	public static final String TEMPOUTDIR = "previewGen.tempOutputDir";
	public static final String TEMPINPUTDIR = "previewGen.tempInputDir";
	/**
	 * Name of the multipart part that holds the file stream.
	 */
	public static final String FILE = "file";
	public static final String FILENAME ="filename";
	public static final String FILECONTENT = "fileContent";
	public static final String DIRPATH = "dirPath";
	public static final String USEACTIVEMQ = "useActiveMQ";
	public static final String TASKINPUT = "taskInput";
	public static final String TASKOUTPUT = "taskOutput";
	public static final String TASKKEY = "taskKey";

	public static final String NERENTITIES = "nerEntities";

	public static final String TIKACONFIG = "tikaConfig.xml";

	public static final String PUSHINTERRESULTS = "pushIntermediateResult";
	public static final String QUEUENAME ="queueName";

	public static final String FILE_PATH_GENERATED = "filePathGenerated";
	public static final String FINAL_RESULT_COUNT = "finalResultCount";
	public static final String CVSEARCHANALYZER = "CvSearchAnalyzer";

	public static final String SYNCHRONOUS = "synchronous";
	public static final String TEXT ="text";

	public static final String CONTENT_EXTRACTOR_INSTANCE_NAME ="contentExtractor.instanceName";
	public static final String DUMMY_LOGIN ="dummyLogin";

	public static final String CONTENT_ANALYZER ="ContentAnalyzer";
	public static final String DATASOURCE_ID_REGKEY ="sDataSourceId";
	public static final String CA_CORENAME ="caresultcache";
	public static final String DO_CALLBACK ="doCallback";
	public static final String CALLBACK_URL ="callbackURL";
	/**
	 * Lower-case document field that holds the content id; updateCaStatus writes the same name
	 * literally into its query.
	 */
	public static final String CONTENT_ID ="contentid";
	public static final String IS_CARESULT ="isCAResult";
	public static final String INPUT ="input";

	/**
	 * DataSource property read by isCAEnabled; only a case-insensitive "true" enables CA.
	 */
	public static final String IS_CA_ENABLED = "iscaenabled";
	public static final String CA_TARGET_URL = "catargeturl";
	public static final String CA_CONFIG = "caconfig";
	public static final String ENTITY_EXTRACTION_RER	 = "EntityExtractionRER";
	public static final String ENTITY_EXTRACTION_NER	 = "EntityExtractionNER";
	public static final String ENTITY_EXTRACTION		= "EntityExtraction";
	public static final String ENTITIES_TO_EXTRACT		= "entitiesToExtract";
	public static final String ENTITIES_TO_EXTRACT_RER	 = "entitiesToExtractRER";
	public static final String ENTITIES_TO_EXTRACT_NER	 = "entitiesToExtractNER";
	public static final String ENTITIES_TO_EXTRACT_DE	 = "entitiesToExtractDE";
	public static final String ENTITY_EXTRACTION_FIELDS = "EntityExtractionFields";

	public static final String TASK = "task";
	public static final String ARGUMENTS = "arguments";
	public static final String DC_POLICY_ID ="dcpolicyid";
	public static final String DC_PLAN_ID ="dcplanid";
	public static final String SEA_PUSH_COUNTER = "sea_push_counter";

	public static final String JOB_ID = "JobId";

	public static final String EE_CACHE_TOKEN = "eeCacheToken";
	public static final String URL = "Url";
	public static final String FILE__MIME_TYPE = "stream_content_type";
	public static final String CONTENT_TYPE = "Content_Type";
	public static final String FILE_NAME = "FileName";
	/**
	 * Key in the response values whose string is the path of the file to stream to extraction.
	 */
	public static final String CA_REQUESTED_FILE ="CARequestFile"; 
	public static final String FILEEXTENSION = "FileExtension";
	/**
	 * Document field compared with the failed state to skip documents whose analysis already
	 * failed.
	 */
	public static final String CASTATE = "CAState";

	public static final String htmlAttr = "Summary_HTML";
	public static final String textAttr = "binDoc";

	/**
	 * The body lines use the boundary from PAYLOAD_HEADER with two leading dashes, and the closing
	 * line adds two trailing dashes, as multipart form data requires. The prefix starts with a
	 * literal double quote and the postfix ends with one.
	 */
	public static final String PAYLOAD_PREFIX = "\"------WebKitFormBoundary7MA4YWxkTrZu0gW\r\n"+"Content-Disposition: form-data; name=\"CEConfigParams\"\r\n\r\n";
	public static final String PAYLOAD_POSTFIX = "\r\n" + "------WebKitFormBoundary7MA4YWxkTrZu0gW--\"";
	public static final String  PAYLOAD_HEADER = "multipart/form-data;charset=UTF-8;boundary=----WebKitFormBoundary7MA4YWxkTrZu0gW";
	public static final String  HEADER_CONTENT_TYPE = "Content-Type";

	public static final String EXTRACTION_FILE_FILTER ="solr.handler.CvExtractingRequestHandler.filterlist";
	/**
	 * Comma-separated extensions, lower-case with no leading dot.
	 */
	public static final String DEFAULT_FILTER_LIST ="bmp,csv,doc,docx,dot,eml,htm,html,jpeg,jpg,log,msg,odg,odp,ods,odt,pages,pdf,png,ppt,pptx,rtf,txt,xls,xlsx,xml,ini,py,vb,cpp,h,log";
	/**
	 * Name of a JVM system property in milliseconds, read with Integer.getInteger; processAdd uses
	 * 60000 when it is unset or not an integer.
	 */
	public static final String SLOW_PROCESSING_THRESHHOLD ="DCSlowProcessingThreshold";
	/**
	 * A value of 1 in this field makes processAdd skip the document.
	 */
	public static final String IS_FOLDER ="IsFolder";
	/**
	 * Response value key; when it is true, processAdd deletes the requested file after use.
	 */
	public static final String IS_TEMP_FILE ="isTempFile";
}
