/*
 * Puts a CvPushDataToTargetCoreProcessor into the update chain. It builds that processor from the
 * arguments kept in init and a CvMachineIdentifierModifier created for the core in inform.
 * getInstance passes both on, so init and inform must run before it.
 */
package com.telnerex.app.update;

import java.lang.invoke.MethodHandles;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.apache.solr.util.plugin.SolrCoreAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvDataForwarderFactory extends UpdateRequestProcessorFactory implements SolrCoreAware
{

	private static Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	NamedList<?> args;
	CvKeyModifier keyModifier;


	@Override
	public UpdateRequestProcessor getInstance(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) 
	{
		CvPushDataToTargetCoreProcessor newnext = new CvPushDataToTargetCoreProcessor(req, rsp, next, keyModifier, args);
		// If the push processor did not initialize, its client is closed and next is returned, so
		// the chain bypasses that processor for this request.
		if(newnext.initaialized)
		{
			return newnext;
		}
		else
		{
			org.apache.solr.common.util.IOUtils.closeQuietly(newnext.client);
			return next;
		}
	} 

	@Override
	public void inform(SolrCore core) 
	{
		keyModifier = new CvMachineIdentifierModifier(core);
	}

	@Override
	public void init( NamedList args )
	{
		super.init( args );
		this.args = args;
	}
}
