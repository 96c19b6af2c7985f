/*
 * Runs asynchronous CSV exports of Solr query results and serves their output files. A POST to
 * exportCSV reads the request's export parameters, fills in defaults for the handler and query,
 * and checks the target core with a ping. It then starts a CvCSVExporter on its own thread and
 * returns a random token. That token keys taskMap, which the status call reads and can clear.
 * downloadcsv streams <name>.zip, and deleteFile removes <name>.csv and <name>.zip, both from
 * EXPORT_FOLDER. The JSON endpoints always answer HTTP 200 and carry any error as an SEARestResp
 * entity with its own status and code.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.bean.NameValueMap;
import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.business.crawl.CrawlerUtils;
import com.telnerex.app.business.export.CvCSVExporter;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.CvCustomException;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.HttpUtil;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.util.StringUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export CSV api
 * 
 */

@Singleton
@Produces(MediaType.APPLICATION_JSON)
@Path("/DSExportData")
public class CvExportDataResource extends BaseResource {
    private static Logger log = LoggerFactory.getLogger(CvExportDataResource.class);
    /**
     * Staging directory plus a csvexport subfolder, set once at class load. Every endpoint builds
     * file paths from it, and it is passed to each exporter.
     */
    private static String EXPORT_FOLDER = null;
    /**
     * Maps each export token to its exporter and is shared by concurrent requests on this
     * singleton. Entries are added by exportData and removed only by a status call with
     * remove=true.
     */
    Map <String, CvCSVExporter> taskMap = new ConcurrentHashMap<String, CvCSVExporter>() ;
    private CvCoreContainer cores;

    static {
        // Creates the export folder at class load if it does not exist yet, so later file
        // operations find it in place.
        String dir = CvSolrConstants.CV_ANALYTICS_STAGING;
        if( dir != null) {
            EXPORT_FOLDER = dir + File.separator + "csvexport"; 
            }
        File f = new File(EXPORT_FOLDER);
        if(!f.exists()) {
            log.info(" creating dir " + EXPORT_FOLDER);
            f.mkdirs();
            }
    }
    /**
     * A null core container aborts construction with a CvCustomException carrying code 14.
     */
    @Inject
    public CvExportDataResource(CollectionManager collectionMgr , CvCoreContainer cores) {
        this.cores = cores;
        if(this.cores == null) {
            throw new CvCustomException(14 ,
                "core container is null");
        }
    }

    /**
     * 
     * @return Rest response
     */
    @GET
    @Path("/exportCSV/deleteFile")
    public Response deleteFile(@QueryParam("fileName") String fileName  ) {
        // Stays null on success, so a successful delete returns a 200 response with no body.
        SEARestResp response = null;

        try {
            
            if(fileName == null) {
                String msg = String.format("file name cannot be empty");
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
            } else if(!new File(fileName).getName().equals(fileName)) {
                // reject names that point outside the export folder
                String msg = String.format("Invalid file name");
                log.info(msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
            } else {
                // Both the .csv and the .zip with this base name are removed, and a missing file
                // is only logged, so deleting an unknown name still succeeds. Example: fileName
                // abc removes abc.csv and abc.zip from EXPORT_FOLDER.
                String filePath = EXPORT_FOLDER + File.separator + fileName  +".zip";
                File f = new File(filePath);
                File fCsv = new File(EXPORT_FOLDER + File.separator + fileName  +".csv");
                if(fCsv.delete()) {
                    log.info("file "+ fileName +".csv deleted");
                } else {
                    log.info(fileName +".csv not found");
                }
                if(f.delete()) { 
                    log.info("file "+ fileName+".zip deleted"); 
                } else {
                    log.info(fileName+".zip not found");
                }
                
            }
        } catch (Exception e) {
            response =
                new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
                    "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
            log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
        }
        return Response.status(200).entity(response).build();
    }

    @GET
    @Path("/exportCSV/downloadcsv")
    @Produces({MediaType.TEXT_PLAIN})
    public Response downlodCSV(@QueryParam("fileName") String fileName  ,
        @QueryParam("saveAs") String saveAs ,
        @DefaultValue("true") @QueryParam("deleteFromServer") String deleteFromServer) {
        
        // Attachment name used when saveAs is empty or absent.
        String downloadfileName = "filename=\"file_from_server.zip\"";
        // The body is streamed lazily: the checks and the file reading inside write run only when
        // the framework writes the response, after this method has returned with its headers set.
        StreamingOutput fileStream =  new StreamingOutput() 
        {
             public void write(OutputStream output) throws IOException, WebApplicationException 
            {
                 try
                 {
                    // A null name, or one with a directory part such as ../a, fails here and, like
                    // a missing zip, is turned into the exception below.
                    Preconditions.checkNotNull(fileName, ("File name cannot be empty."));
                    // reject names that point outside the export folder
                    Preconditions.checkArgument(new File(fileName).getName().equals(fileName), "Invalid file name.");
                    
                    String filePath = EXPORT_FOLDER + File.separator + fileName  +".zip";
                    java.nio.file.Path path = Paths.get(filePath);
                    SeekableByteChannel byteChannel = Files.newByteChannel(path);
                    try {
                    // Each pass reads at most 512 bytes and writes exactly bytesRead from the
                    // backing array, then rewind resets the position to 0 so the next read refills
                    // from the start. A 1300-byte file goes out as 512, 512 and 276 bytes, then
                    // read returns -1 and the loop ends.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(512);
                    int bytesRead;
                    while((bytesRead = byteChannel.read(byteBuffer)) > 0)
                    {
                        output.write(byteBuffer.array(), 0, bytesRead);
                        output.flush();
                        byteBuffer.rewind();
                    }
                    } finally {
                    // The channel is closed even when a write fails; the output stream is closed
                    // only after a full copy.
                    byteChannel.close();
                    }
                    output.close();
                 }
                 catch (Exception e)
                 {
                     log.error("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
                     // Any failure, including the checks above, is logged and then surfaces as a
                     // WebApplicationException with status 184.
                     throw new WebApplicationException(184);
                 }
            }
        };
        // saveAs is placed unchanged inside the quoted attachment filename.
        if(!Strings.isNullOrEmpty(saveAs)) {
            downloadfileName = "filename=\""+saveAs+"\"";
        }
        return Response.ok(fileStream)
            .header("Content-Disposition", "attachment;" + downloadfileName).build(); 
    }
 
    
    @POST
    @Path("/exportCSV")
    public Response exportData( RequestParams  requestParams ) {
        // Assigned on every path below: by an error reply, by the token reply or by the catch
        // block.
        SEARestResp response = null;
        String fl = null;
        List<String> flList = new ArrayList<String>();
        String coreName = null;
        String query = null;
        // Defaults used when the request omits these values: ZoneOffset.UTC's id is "Z", and
        // clientDateTime is sent as a literal pattern string.
        String clientTimeZone = ZoneOffset.UTC.getId(); 
        String clientDateTime = "YYYY-MM-DDThh:mm:ss.sTZD";
        // MessageFormat template whose {0} and {1} receive the quoted time zone and date pattern
        // when the field list is built.
        String dateTransformer = "[formatdt clientTimezone={0} clientDateTime={1}]";
        String formattersInfo = null;
        String sortStr = null;

        try {
            List<NameValueMap> solrParams =  requestParams.getSolrParamList();
            List<NameValueMap> exportParams =  requestParams.getCrawlParamList();
            // A missing Solr parameter list is only logged, and the export still proceeds from the
            // export list.
            if(solrParams == null ) {
                String msg = String.format("solr params list not found");
                log.info( msg);
            }
            if(exportParams == null) {
                String msg = String.format("Export api param list not found ");
                log.info( msg );
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
            } else {
                boolean qFound = false;
                boolean handlerFound = false;
                // Each entry is tested against every key, so one pass collects all settings.
                // Repeated fl values accumulate in order, and for coreName, clientTimezone,
                // clientDateTime, formattersInfo and sort the last non-blank value wins.
                for(NameValueMap mp   : exportParams) {
                    if("fl".equals(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        flList.add(mp.getValue());
                    } 
                    if("coreName".equals(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        coreName = mp.getValue();
                    } 
                    // A blank handler is rewritten in place to /select, and because these entries
                    // belong to requestParams, the rewritten entries reach the exporter.
                    if("handler".equals(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        handlerFound = true;
                    } else if("handler".equals(mp.getKey()) && CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        // if empty handler param found 
                        mp.setValue("/select");
                        handlerFound = true;
                    }
                    // A non-blank q matches case-insensitively, but a blank value is replaced with
                    // *:* only when the key is exactly lowercase q.
                    if("q".equalsIgnoreCase(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        query = mp.getValue();
                        qFound = true;
                    }  else if("q".equals(mp.getKey()) && CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        // if empty q param found 
                        mp.setValue("*:*");
                        query = "*:*";
                        qFound = true;
                    }
                    
                    if("clientTimezone".equalsIgnoreCase(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        clientTimeZone = mp.getValue();
                    }
                    if("clientDateTime".equalsIgnoreCase(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        clientDateTime = mp.getValue();
                    }
                    if("formattersInfo".equalsIgnoreCase(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        formattersInfo = mp.getValue();
                    }
                    if("sort".equalsIgnoreCase(mp.getKey()) && ! CvSolrCommonUtils.StringNullOrWhiteSpace(mp.getValue())) {
                        sortStr = mp.getValue();
                    }
                } // for all exports params
                // Example: entries fl=id and fl=title give fl "id,title"; with no fl entries fl
                // stays null and the export is refused below.
                if(null != flList && !flList.isEmpty() ) {
                    fl = StringUtils.join(flList , ",");
                }
                // Defaults are appended to the request's own list, so that list must accept
                // additions; the exporter receives them through requestParams.
                if(!handlerFound) {
                    // no handler param present, add default
                    NameValueMap mp = new NameValueMap();
                    mp.setKey("handler");
                    mp.setValue("/select");
                    exportParams.add(mp) ;
                }
                if(!qFound) {
                    // no q param present, add default
                    NameValueMap mp = new NameValueMap();
                    mp.setKey("q");
                    mp.setValue("*:*");
                    query =  "*:*";
                    exportParams.add(mp) ;
                }
                if(fl == null) {
                    String msg = String.format("Empty field list not supported at this time");
                    log.info( msg);
                    response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
                } else if(  !HttpUtil.pingCheck(CrawlerUtils.getSolrServerPingCheckURL(coreName))) {
                    String msg = String.format("Input core %s is not a valid core", coreName);
                    log.info( msg);
                    response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 3, msg);
                } else {
                    String uniqueID = UUID.randomUUID().toString(); 
                    log.info(String.format("Submitting export with query %s for corename %s with exportId %s",query , coreName , uniqueID) );
                    // Appends a date formatting transformer to the field list. With fl "id,title"
                    // and the defaults this gives id,title,[formatdt clientTimezone="Z"
                    // clientDateTime="YYYY-MM-DDThh:mm:ss.sTZD"].
                    String docTransformFL = fl + "," + MessageFormat.format(dateTransformer ,  "\"" +clientTimeZone + "\"",  "\"" + clientDateTime + "\"");
                    CvCSVExporter exp = new CvCSVExporter(query, EXPORT_FOLDER, coreName, fl, uniqueID , requestParams , docTransformFL , sortStr , formattersInfo );
                    // The export runs on a plain new thread so the request returns at once; its
                    // state is read later through taskMap.
                    Thread thread = new Thread(exp) ;
                    thread.start(); 
                    taskMap.put(uniqueID, exp) ;
                    // The entity is the string token: followed by the id, while taskMap is keyed
                    // by the bare id, so callers must strip the prefix before polling status.
                    response = new SEARestResp(Response.Status.OK, 0, null,  "token:" + uniqueID) ;
                }
            }
            } catch (Exception e) {
                response =
                    new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
                        "Exception while processing. Message : " +
                            StackTraceUtil.getErrorMessage(e));
                log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
            }
     return Response.status(200).entity(response).build();
    }
    
    
    @GET
    @Path("/exportCSV/status")
    public Response getExportStatus( @QueryParam("token") String token , 
        @DefaultValue("false") @QueryParam("remove") boolean isToBeRemoved
        ) {
        SEARestResp response = null;
        Map<String,String> respMap = new HashMap<String,String>();
        try {
            if(token == null) {
                String msg = String.format("Invalid token");
                log.info( msg);
                response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
            } else {
                log.info("recieved token :" + token );
                // A known token reports the exporter's current state. With remove=true the entry
                // is dropped after it is read, so later calls with that token get Input Token not
                // found. A null or unknown token yields code 1.
                if(taskMap.containsKey(token)) {
                    CvCSVExporter th  = taskMap.get(token);
                    if(isToBeRemoved) {
                        taskMap.remove(token) ;
                        respMap.put("status", th.getState()) ;
                        respMap.put("removed","true")  ;
                    } else {
                        respMap.put("status", th.getState());
                        respMap.put("removed", "false")  ;
                    }
                    response = new SEARestResp(respMap) ;
                } else {
                    String msg = String.format("Input Token not found");
                    log.info( msg);
                    response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, msg);
                }
            }
            } catch (Exception e) {
                response =
                    new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1,
                        "Exception while processing. Message : " +
                            StackTraceUtil.getErrorMessage(e));
                log.warn("Server exception occured , {}", StackTraceUtil.getBriefErrorDetail(e));
            }
     return Response.status(200).entity(response).build();
    }
    
}
