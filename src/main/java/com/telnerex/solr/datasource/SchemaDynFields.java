package com.telnerex.solr.datasource;

import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;

/**
 * Adds, redefines and deletes the &lt;dynamicField&gt; entries of one core's schema file, then
 * reloads the core. The error codes are those of {@link SchemaFields}.
 */
public class SchemaDynFields extends SchemaConfBase {

	public SchemaDynFields(CvConfig config, CvCoreContainer coreContainer, String coreName) {
		super(config, coreContainer, coreName);
	}

	/** Runs the request's operation on its schemaDynField. */
	public FieldOperationResp performSchemaFieldOperation(FieldOperationReq req) {
		return performOperation(req.getOperationType(), req.getSchemaDynField(), true, null);
	}
}
