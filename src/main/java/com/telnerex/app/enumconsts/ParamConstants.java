/*
 * Groups request parameter key strings, with nested classes scoping post-request keys and
 * schema-field keys; the class is final and holds no state or methods.
 */
package com.telnerex.app.enumconsts;

public final class ParamConstants {
	public static final String REQUEST_TYPE = "type";
	public static final String COLLECTION_NAME = "corename";
	public static final String FIELD_OPERATION_TYPE = "optype";
	public static final String INPUT_JSON_OBJECT = "object";
	public static final String QUERY_PARAM = "queryparams";
	public static final String CORE_TEMPLATE = "template";
	public static final String CORE_CONFIGSET = "configSet";
	public static final String COPY_CONFIGSET = "copyConfigSet";
	public static final String DATASOURCE = "datasource";
	public static final String DELETE_DATA_DIR = "deleteDataDir";

	public static class PostRequestField {
		/**
		 * Aliases the outer key, so both resolve to "corename" and change together.
		 */
		public static final String COLLECTION_NAME = ParamConstants.COLLECTION_NAME;
		public static final String DATASOUTCE_NAME = "dsname";
		public static final String DATASOUTCE_ID = "dsid";
		public static final String INPUT_DOCS = "docs";
		public static final String UNIQUE_VALUE = "uniqueKey";
		public static final String OPERATION = "operation";
		public static final String IGNORE_DSINFO_FOR_DELETE = "ignoredsForDelete";
		public static final String POPULATE_UNIQUEKEY_FROM_INPUT_LIST = "useUniqueKey";
		public static final String COMMON_FIELD_MAP_EXISTS = "commonFieldExists";
		public static final String COMMON_FIELD_MAP = "commonFieldMap";
	}

	/**
	 * Most keys mirror Solr field attribute names such as stored, indexed, termVectors and
	 * omitNorms.
	 */
	public static class SchemaField {
		public static final String SCHEMA_TYPE = "schtype";
		public static final String FIELD_NAME = "fieldname";
		public static final String FIELD_TYPE = "fieldtype";
		public static final String STORED = "stored";
		public static final String INDEXED = "indexed";
		public static final String MULTIVALUED = "multivalued";
		public static final String REQUIRED = "required";
		public static final String TERM_VECTOR = "termVectors";
		public static final String OMITNORMS = "omitNorms";
		public static final String OMITPOSITION = "omitPositions";
		public static final String OMITTERMFREQANDPOSITION = "omitTermFreqAndPositions";
		public static final String COPY_FIELDS = "copyFields";
	}
}
