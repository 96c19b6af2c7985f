/*
 * Reports, per data source type, how many data sources are active or inactive and how much disk
 * space and how many documents their collections hold. getInfo loads every datasource document
 * from the index once, partitions them by type with getDataSourcesByType, and for each one reads
 * the core's data directory size, the datasourceHistory document with the highest push counter
 * (or, failing that, the core's document count) and the crawl start and stop times that decide
 * activity. Results accumulate in one DSTypeInfo per type that has data sources, and an optional
 * comma-separated core name list limits which collections are counted.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.DSTypeInfo;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.crawl.CrawlStatus;
import com.telnerex.app.business.crawl.CrawlerControllerRegistry;
import com.telnerex.app.business.datasource.DataSourceSolrBase;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.util.StringUtils;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ( "/engineinfo" )
@Produces ( MediaType.APPLICATION_JSON )
@Singleton
public class GeneralInfoResource extends BaseResource {
	
	private static Logger log = LoggerFactory.getLogger(GeneralInfoResource.class);
	
	static final int RIDICULOUSLY_LARGE_VALUE = 2147483647;
	
	private CvCoreContainer cores;
	
	@Inject
	public GeneralInfoResource(CollectionManager collectionMgr,
			CrawlerControllerRegistry crawlerControllerFactory,
			CvCoreContainer cores) {
		this.cores = cores;
        // Construction fails with error code 14 without a core container; the other injected
        // arguments are not kept.
        if(this.cores == null) {
        	throw new CvCustomException(14, "core container is null");
        }
	}
	
	private SolrDocumentList getDataSourcesByType(DataSource.Type type, SolrDocumentList list) {
		SolrDocumentList returnList = new SolrDocumentList();
		// Matches the enum's toString against the stored datasourceType field; a document lacking
		// that field throws NullPointerException, which getInfo turns into a code-1 error for the
		// whole request.
		for(SolrDocument doc : list) {
			if(type.toString().equals(doc.get("datasourceType").toString())) {
				returnList.add(doc);
			}
		}
		return returnList;
	}
	
	@POST
	public Response getInfo(@DefaultValue("false") @FormParam("debug") boolean isDebug,
			@DefaultValue("") @FormParam("corename") String corenamestr
			) {		
		SEARestResp response = null;
		try {		
			Set<String> collectionNames = new HashSet<>();
			// Splits on commas with any surrounding whitespace, e.g. " a , b " gives [a, b]; an
			// empty corename yields a one-element list holding an empty string, but the filter
			// below only applies when corename is not blank. Matched names are removed as they are
			// found so the leftovers can be reported at the end.
			List<String> listCoreName= new ArrayList<>(Arrays.asList(corenamestr.trim().split("\\s*,\\s*")));
			List<DSTypeInfo> typeInfos = new ArrayList<>();
			// Fetches every datasource document in one query by requesting Integer.MAX_VALUE rows,
			// then filters in memory per type.
			SolrDocumentList datasourceDocType = DataSourceSolrBase.select(new SolrQuery("docType:datasource").setRows(Integer.MAX_VALUE));			
			for(DataSource.Type type : DataSource.Type.values()) {
				SolrDocumentList datasources = getDataSourcesByType(type, datasourceDocType);
				if(datasources != null && !datasources.isEmpty()) {
					// A type gets an entry as soon as it has any data source, even if every one is
					// later skipped by the core name filter or has no data directory, which leaves
					// that entry with nothing added to it.
					DSTypeInfo typeInfo = new DSTypeInfo();
					typeInfo.setType(type.name());
					typeInfos.add(typeInfo);
					if(isDebug) {log.info("Total datasources for type {} : {}", type.name(), datasources.size());}
								
					for(SolrDocument datasource : datasources) {
						String corename = (String)datasource.get("collectionName");
						
						if (CvSolrCommonUtils.StringNullOrWhiteSpace(corenamestr) == false && listCoreName.contains(corename) == false) {
							log.debug("CoreName " + corename + " is not present in the list " + corenamestr);
							continue;
						}
						
						listCoreName.remove(corename);
						// collectionNames is shared across all types, so a collection used by
						// several data sources contributes its disk size only once, on first
						// encounter, while its document count is added for each data source.
						boolean newCollection = !collectionNames.contains(corename);
						if(!newCollection) {
							if(isDebug) {log.info("Collection name {} is already encountered", corename);}
						} else {
							collectionNames.add(corename);
						}
						
						String dataDirBase =System.getProperty("cv.solr.cores.baseDataDir");
						String dataDir = dataDirBase + File.separator + corename;
						String datasourceID = null;
						SolrDocument dshistryDoc = null;
						Long localDocs = null;
						long endTime = 0;
						long stTime = 0;
						boolean isActive = false;
						final long currentTime=System.currentTimeMillis();
						final long sevenDays=TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);
						
						File dir = new File(dataDir);
						// Data sources whose core has no directory under the
						// cv.solr.cores.baseDataDir system property are counted neither as active
						// nor inactive and add no size or documents.
						if(dir.isDirectory()) {
							long localSize = FileUtils.sizeOfDirectory(dir);
							
							
							SolrDocument datasourceDoc=datasource;
							if(datasourceDoc!=null) {						
								datasourceID=datasourceDoc.get("datasourceId").toString();					
								SolrQuery q = new SolrQuery("docType:datasourceHistory AND datasourceId:" + datasourceID);
								// Sorting by sea_push_counter descending picks the history entry
								// with the highest push counter for this data source.
								q.setSort(SolrQuery.SortClause.desc("sea_push_counter"));
								dshistryDoc = DataSourceSolrBase.getFirstDocument(q);  
							} else {
								log.debug("No document with DocType datasource and corename {} was found ", corename);
							}
							if(dshistryDoc != null) {
								// Prefers the document count recorded in the history entry and
								// asks the core for its count only when that field is absent.
								if (dshistryDoc.get(CrawlStatus.NUM_FOUND) != null) {
									localDocs = Long.parseLong(dshistryDoc.get(CrawlStatus.NUM_FOUND).toString());
								} else {
									localDocs = DSStatusResource.getCoreCount(corename, null);
								}
								Date enddt = null;
								Date startdt = null;
								// A missing or non-Date value is swallowed here, leaving the time
								// at 0 and the Date variable null, which the activity test below
								// relies on.
								try {
									enddt = (Date) dshistryDoc.get("crawl_stopped");
									endTime = enddt.getTime();
								} catch (Exception e) {
									//do nothing
								}								
								try {
									startdt = (Date) dshistryDoc.get("crawl_started");
									stTime = startdt.getTime();
								} catch (Exception e) {
									//do nothing 
								}	
								
								// inactive when no crawl times are known or the last crawl activity is older than seven days
								if(enddt==null && startdt==null || (endTime==0 && ( currentTime-stTime)>sevenDays) || (endTime>0 && (currentTime-endTime)>sevenDays)){
									typeInfo.incrInactive();
								} else {
									isActive=true;
									typeInfo.incrActive();
								}
								
								if(isDebug) {log.info("DataSource " + datasource.get("datasourceName") + " is " + (isActive?"active":"Inactive ") + " with endtime- {} , stTime- {} ", endTime,stTime);}	
							} else {
								log.debug("No document with DocType datasourceHistory and datasourceId {} was found, loading core to get count", datasourceID);
								// Without any history entry, activity falls back to whether the
								// core currently holds documents: more than zero counts as active.
								localDocs = DSStatusResource.getCoreCount(corename, null);
								if(localDocs > 0L) {
									typeInfo.incrActive();
								} else {
									typeInfo.incrInactive();
								}
							}
							
							
							if(newCollection) {typeInfo.addTotalSize(localSize);}
							typeInfo.addTotalDocs(localDocs);
							if(isDebug) {log.info(String.format("Core name : %s. Size : %d, Docs : %d ", corename, localSize, localDocs));}
							
						}			
						
						if(!type.name().equalsIgnoreCase((String)datasource.get("datasourceType")) && isDebug) {
							log.info("Current type {} for dsId {} is differnt from " + type.name(), datasource.get("datasourceType"), datasource.get("datasourceId"));
						}
					}
				} else {
					if(isDebug) {log.info("No collections found for type {}", type.name());}
				}
			}	
			
			// Names still in the list matched no datasource document of any type and are only
			// logged; the response still succeeds with the types that were found.
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(corenamestr) == false && CvSolrCommonUtils.CollectionNullOrEmpty(listCoreName) == false) {
				log.info("Cannt fetch the cores in this MA " + StringUtils.join(listCoreName, ",")); 
			}
			
			response = new SEARestResp(typeInfos);				
		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
	        log.warn("Exception while get status. {}", StackTraceUtil.getBriefErrorDetail(e));
		}
		return Response.status(200).entity(response).build();
	}
}
