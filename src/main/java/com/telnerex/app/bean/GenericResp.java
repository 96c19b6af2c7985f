/*
 * Declares an empty response type that adds nothing to BeanBase.
 */
package com.telnerex.app.bean;

import com.telnerex.solr.datasource.BeanBase;

public class GenericResp extends BeanBase {
}
