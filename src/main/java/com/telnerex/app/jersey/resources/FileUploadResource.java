/*
 * Handles file uploads for a data source: one endpoint computes the folder path under
 * UPLOAD_DATA_HOME where a data source's uploads go, and the other accepts a multipart request and
 * writes each file part to disk beneath that same per-data-source folder. Both derive the folder
 * name from the data source's display name and id, fall back to "default" when the id is not
 * found, and answer HTTP 200 with the outcome inside an SEARestResp body.
 */
package com.telnerex.app.jersey.resources;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.jersey.SEARestResp;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.StackTraceUtil;
import com.google.inject.Inject;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path ( "/upload" )
@Produces ( MediaType.APPLICATION_JSON )
@Singleton
public class FileUploadResource extends BaseResource{
	private static final Logger log = LoggerFactory.getLogger(FileUploadResource.class);
	private CollectionManager collectionManager;
	
	@Inject
	public FileUploadResource(CollectionManager collectionMgr) {
		this.collectionManager = collectionMgr;
	}
	
	
	
	
	@GET
	@Path("/getinfo/{dsId}")
	public Response getUploadPath(@DefaultValue("0") @PathParam("dsId") Long datasourceId, 
			@DefaultValue("False") @QueryParam("parentFolder")  Boolean onlyParentFolder) {
		log.debug("Input datasourceId {}", datasourceId);
		SEARestResp response = null;
		try {
			String customSuffixPath = "";
			DataSource ds = collectionManager.getDataSource(datasourceId);
			if(ds != null) {
				// Builds e.g. "Reports_7" for display name Reports and id 7; unless parentFolder
				// is true a millisecond timestamp subfolder is appended, giving
				// UPLOAD_DATA_HOME/Reports_7/<millis>, a fresh path on each call. The folder is
				// only named here, not created.
				customSuffixPath = ds.getDisplayName() + "_" + datasourceId;
				if(!onlyParentFolder) {
					customSuffixPath = customSuffixPath + File.separator + String.valueOf(System.currentTimeMillis());
				}
			} else {
				// An unknown id maps to the shared default folder, with no timestamp subfolder
				// even when parentFolder is false.
				customSuffixPath = "default";
			}
			String uploadfileFolder = CvSolrConstants.UPLOAD_DATA_HOME + File.separator + customSuffixPath;
			response = new SEARestResp((uploadfileFolder));
		} catch (Exception e) {
			response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
	        log.warn("Exception while processing.", e);
		}
		return Response.status(200).entity(response).build();
	}
	
	@POST
    @Path("/{dsId}")
    @Consumes({ MediaType.MULTIPART_FORM_DATA })
    public Response simpleUpload(@PathParam("dsId") Long datasourceId, @Context HttpServletRequest request) {
		log.debug("Input datasourceId {}", datasourceId);
		SEARestResp response = null;
    	try {
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if(isMultipart) {
            	// DiskFileItemFactory with default settings decides whether each part is held in
            	// memory or spooled to a temporary file before it is written out below.
            	FileItemFactory factory = new DiskFileItemFactory();
				ServletFileUpload upload = new ServletFileUpload(factory);
				String customSuffixPath = "";
				DataSource ds = collectionManager.getDataSource(datasourceId);
				if(ds != null) {
					customSuffixPath = ds.getDisplayName() + "_" + datasourceId;
				} else {
					customSuffixPath = "default";
				}
				List items = upload.parseRequest(request);
				Iterator i = items.iterator();
				// Once any write fails, writeFailed keeps the error body from being replaced by a
				// later file's path; when all writes succeed, the body holds the path of the last
				// file written.
				boolean writeFailed = false;
				while(i.hasNext()) {
					FileItem fi = (FileItem) i.next();
					// Ordinary form fields are skipped; only file parts are saved.
					if(!fi.isFormField()) {
						// keep only the base name so the client cannot write outside the upload folder
						String fileName = FilenameUtils.getName(fi.getName());
						long sizeInBytes = fi.getSize();
						log.info("Received request for {} with size {}", fileName, sizeInBytes);
						// Each file gets its own folder named after the file plus the current
						// milliseconds, e.g. UPLOAD_DATA_HOME/Reports_7/a.txt_<millis>/a.txt, so
						// repeated uploads of the same name do not overwrite each other unless
						// they land in the same millisecond.
						String uploadfileFolder = CvSolrConstants.UPLOAD_DATA_HOME + File.separator + customSuffixPath + File.separator 
								+ fileName + "_" + String.valueOf(System.currentTimeMillis());
						String filePath = uploadfileFolder + File.separator  + fileName;
						try
						{
							File dir = new File(uploadfileFolder);
							if (!dir.exists())
							{
							    // The mkdirs result is not checked; a folder that cannot be
							    // created surfaces when fi.write throws.
							    dir.mkdirs();
							}
							
							File file = new File(filePath);
							fi.write(file);
							if (!writeFailed) {
								response = new SEARestResp((filePath));
							}
						}
						catch(Exception e)
						{
							writeFailed = true;
							// Code 251 separates a disk write failure from the generic code 1 used
							// when parsing the request fails.
							response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 251, "Exception while writing to disk. Message : " + StackTraceUtil.getErrorMessage(e));
				        	log.warn("Exception while writing to disk." + filePath, e);
						}
					}
				}
            }
    	} catch (Exception e) {
    		response = new SEARestResp(Response.Status.INTERNAL_SERVER_ERROR, 1, "Exception while processing. Message : " + StackTraceUtil.getErrorMessage(e));
        	log.warn("Exception while processing.", e);
		}
        return Response.status(200).entity(response).build();
    }
}
