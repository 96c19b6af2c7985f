/*
 * Base for metadata providers: subclasses get the injected configuration and build a metadata
 * response from a request in getInfo.
 */
package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.config.CvConfig;
import com.google.inject.Inject;

public abstract class BaseMetaInfo {

	@Inject
	protected CvConfig cvConfig;

	public abstract GenericMetaInfo getInfo(GenericMetaInfo metaReq);
}
