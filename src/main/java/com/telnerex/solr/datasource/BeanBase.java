package com.telnerex.solr.datasource;

import java.io.Serializable;

/**
 * Serializable base of the JSON beans; it carries no state of its own.
 */
public class BeanBase implements Serializable {

	private static final long serialVersionUID = 1L;

	public BeanBase() {
	}
}
