package com.telnerex.solr.datasource;

import com.telnerex.common.ErrorObj;

/**
 * Reply to a field operation. Success carries an ErrorObj with code 0.
 */
public class FieldOperationResp extends BeanBase {

	private static final long serialVersionUID = 1L;

	private ErrorObj errorObj;

	public FieldOperationResp() {
	}

	public FieldOperationResp(ErrorObj errorObj) {
		this.errorObj = errorObj;
	}

	public ErrorObj getErrorObj() {
		return errorObj;
	}

	public void setErrorObj(ErrorObj errorObj) {
		this.errorObj = errorObj;
	}
}
