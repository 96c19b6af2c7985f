package com.telnerex.solr.datasource;

import com.telnerex.common.ErrorObj;

/**
 * Reply to a core operation. Success carries an ErrorObj with code 0.
 */
public class CoreOperationResp extends BeanBase {

	private static final long serialVersionUID = 1L;

	private ErrorObj errorObj;

	public CoreOperationResp() {
	}

	public CoreOperationResp(ErrorObj errorObj) {
		this.errorObj = errorObj;
	}

	public ErrorObj getErrorObj() {
		return errorObj;
	}

	public void setErrorObj(ErrorObj errorObj) {
		this.errorObj = errorObj;
	}
}
