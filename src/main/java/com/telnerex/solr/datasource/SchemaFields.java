package com.telnerex.solr.datasource;

import com.telnerex.common.CvSchemaField;
import com.telnerex.common.ErrorObj;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;

import java.util.List;

/**
 * Adds, redefines and deletes the &lt;field&gt; entries (with their copy fields and metadata) of
 * one core's schema file, then reloads the core.
 * <p>
 * Error codes: 3 core does not exist, 4 empty core name, 5 invalid operation, 60 empty or
 * unsupported field name, 61 field does not exist, 63 field already exists, 64 field is marked
 * skipdelete, 65 Solr rejected the new schema (old one restored), 69 unknown field type,
 * 14 no core container, 1 any other failure.
 */
public class SchemaFields extends SchemaConfBase {

	public SchemaFields(CvConfig config, CvCoreContainer coreContainer, String coreName) {
		super(config, coreContainer, coreName);
	}

	/** Creates the fields that are absent and redefines those that exist, with one reload. */
	public ErrorObj performSchemaFieldOperBulk(List<CvSchemaField> fields) {
		return performBulk(fields, null);
	}

	/** As {@link #performSchemaFieldOperBulk(List)}, for fields and dynamic fields together. */
	public ErrorObj performSchemaFieldOperBulk(List<CvSchemaField> fields, List<CvSchemaField> dynFields) {
		return performBulk(fields, dynFields);
	}

	/** Runs the request's operation on its schemaField. */
	public FieldOperationResp performSchemaFieldOperation(FieldOperationReq req) {
		return performOperation(req.getOperationType(), req.getSchemaField(), false, null);
	}

	/**
	 * The field (dynamic=false) or dynamic field as the schema file defines it, or null when the
	 * schema has none of that name.
	 */
	public CvSchemaField getFieldIfExists(String fieldName, boolean dynamic) {
		return readField(fieldName, dynamic);
	}
}
