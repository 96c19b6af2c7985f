/*
 * Carries a core name, an operation and up to two field descriptions; nothing here checks them or
 * ties them together, so which of schemaField and schemaDynField is set is left to the caller.
 */
package com.telnerex.solr.datasource;

import com.telnerex.common.CvSchemaField;

/**
 * Request for one operation on a field (schemaField) or a dynamic field (schemaDynField) of a
 * core.
 */
public class FieldOperationReq extends BeanBase {

	private static final long serialVersionUID = 1L;

	private String coreName;
	/**
	 * The same OperationType that CoreSchema resolves from a request string with GetEnum.
	 */
	private OperationType operationType;
	private CvSchemaField schemaField;
	private CvSchemaField schemaDynField;

	public FieldOperationReq() {
	}

	public String getCoreName() {
		return coreName;
	}

	public void setCoreName(String coreName) {
		this.coreName = coreName;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}

	public CvSchemaField getSchemaField() {
		return schemaField;
	}

	public void setSchemaField(CvSchemaField schemaField) {
		this.schemaField = schemaField;
	}

	public CvSchemaField getSchemaDynField() {
		return schemaDynField;
	}

	public void setSchemaDynField(CvSchemaField schemaDynField) {
		this.schemaDynField = schemaDynField;
	}
}
