/*
 * Solr update step that checks each added document for error codes and skip conditions, then
 * passes it to a CvCAExtractionHandler for content extraction before sending it on down the chain.
 * processAdd gets the data source, requested file path and temp-file flag from the values map of
 * the shared response. It opens a stream to the requested file or uses a local path from the
 * literal.getpath request parameter, then times the extraction call. isCAEnabled is called from
 * processAdd and keeps the DataSource in a field. updateCaStatus separately sets a document's
 * state through the core's /atomic handler.
 */
package com.telnerex.app.update;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.exception.ErrorCodeMap;
import com.telnerex.common.exception.CvError;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.TryParse;
import com.telnerex.solr.util.CvSolrUtil;
import com.google.gson.Gson;
import com.google.inject.Inject;

import telnerex.msgs.web.DM2ContentIndexing.CEConfigParam;
import telnerex.msgs.web.DM2ContentIndexing.CIState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.loader.CvCAExtractionHandler;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvContentAnalyzerProcessor extends UpdateRequestProcessor
{
	private static final Logger log = LoggerFactory.getLogger(CvContentAnalyzerProcessor.class);
	private static final ErrorCodeMap errorCodeMap = new ErrorCodeMap();

	@Inject CollectionManager collectionMgr;
	/**
	 * The request and response passed in by the factory; processAdd reads per-document inputs from
	 * the response's values map.
	 */
	SolrQueryRequest paramSolrQueryRequest;
	SolrQueryResponse paramSolrQueryResponse;
	private CvCAExtractionHandler caExtractingHandler;
	private DataSource ds;

	static StringBody createContentBody(String value) 
	{
		return new StringBody(value, ContentType.DEFAULT_TEXT);
	}

	static InputStreamBody createStreamBody(InputStream is, String fileName) 
	{
		return new InputStreamBody(is, fileName);
	}

	/**
	 * Builds a browser-compatible UTF-8 multipart body. A non-null config becomes a JSON text part
	 * named CEConfigParams. The stream becomes a file part only when it is non-null and fileName
	 * is non-empty, so fileName must be non-null whenever isStream is.
	 */
	static MultipartEntityBuilder createMultiPartEntity(CEConfigParam config, InputStream isStream, String fileName) 
	{
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		if (config != null)
		{
			builder.addPart(CvContentExtractorConstants.CECONFIGPARAM, createContentBody(new Gson().toJson(config)));
		}
		if (isStream != null && !fileName.isEmpty())
		{
			builder.addPart(CvContentExtractorConstants.FILE, createStreamBody(isStream, fileName));
		}
		builder.setCharset(Charset.forName("UTF-8"));
		return builder;
	}

	public CvContentAnalyzerProcessor(SolrQueryRequest req, SolrQueryResponse rsp, UpdateRequestProcessor next) 
	{
		super(next);
		this.paramSolrQueryRequest = req;
		this.paramSolrQueryResponse = rsp;
	}

	/**
	 * Reads the response's datasource entry, keeps it in ds, and parses its iscaenabled property
	 * with Boolean.valueOf, so only a case-insensitive "true" gives true. A missing response,
	 * datasource or property yields false, and any exception, such as a failed cast, becomes a
	 * SolrException.
	 */
	public boolean isCAEnabled() 
	{
		boolean isCaEnabled = false;
		try 
		{
			if (paramSolrQueryResponse != null) 
			{
				Object objds = paramSolrQueryResponse.getValues().get("datasource");
				if (objds != null) 
				{
					ds = (DataSource) objds;
					Object enabled = ds.getProperty(CvContentExtractorConstants.IS_CA_ENABLED);
					if (enabled != null) 
					{
						isCaEnabled = Boolean.valueOf(enabled.toString());
					}
				}
			}
		} catch (Exception e) 
		{
			log.error(e.getMessage());
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, e);
		}
		return isCaEnabled;
	}	

	@Override
	public void processAdd(AddUpdateCommand cmd) throws IOException 
	{
		Instant start = null;
		boolean l_success = false;
		InputStream is = null;
		File jsonFile = null;
		String fileName = null;
		boolean isTemp = false;
		boolean l_failed = false;
		try 
		{
			SolrInputDocument doc = cmd.getSolrInputDocument();
			if(doc == null)
			{
				throw new SolrException(SolrException.ErrorCode.SERVER_ERROR,"Solr document is empty.");	
			}

			// Error codes already on the document stop processing: code 10522 raises CvError 597,
			// 10600 raises 595, and 11000 or 500 pass through. A non-numeric code makes parseInt
			// throw, and the outer catch turns that into a SolrException.
			List<String> listErrorCodes = CvSolrUtil.getFieldValues(doc, "ErrorCode");
			if(listErrorCodes != null && listErrorCodes.size() > 0)
			{
				final int CA_PROCESSED_ERROR_CODE = 595;
				final int CS_NOT_REACHABLE_ERROR_CODE = 597;
				final String defaultErrorMessage = "Document processed by CA with one or more errors";

				listErrorCodes.forEach( code-> {

					int codeVal = Integer.parseInt(code);
					if(codeVal == 10522)
					{
						throw new CvError(CS_NOT_REACHABLE_ERROR_CODE, ErrorCodeMap.getErrorMessageFromErrorCode(Long.valueOf(codeVal), defaultErrorMessage));
					}
					if (codeVal > 10000 && codeVal < 11000)
					{
						throw new CvError(CA_PROCESSED_ERROR_CODE, ErrorCodeMap.getErrorMessageFromErrorCode(Long.valueOf(codeVal), defaultErrorMessage));
					}
				});
			}

			// Extraction is skipped only when CA is disabled and synchronous text extraction is
			// on. Every early return still runs the outer finally, which forwards the document.
			if (isCAEnabled() == false && CommonUtils.getCvConfig().isTextExtractionSyncEnabled())
			{
				return;
			}

			String isCAResult		= CvSolrUtil.getFieldValue(doc, CvContentExtractorConstants.IS_CARESULT);
			String l_isFolder 		= CvSolrUtil.getFieldValue(doc, CvContentExtractorConstants.IS_FOLDER);
			String castate 			= CvSolrUtil.getFieldValue(doc, CvContentExtractorConstants.CASTATE);
			String contentId 		= CvSolrUtil.getFieldValue(doc, CvContentExtractorConstants.CONTENT_ID);

			// Earlier analysis results and folders (IsFolder equal to 1) are not extracted again;
			// a non-numeric IsFolder throws NumberFormatException.
			if((isCAResult != null && TryParse.getBoolean(isCAResult)) || (l_isFolder != null && Integer.parseInt(l_isFolder) == 1))
			{
				return;
			}

			// CAState is compared as text with the failed state's enum value, ignoring case.
			if(castate != null && castate.equalsIgnoreCase(String.valueOf(CIState.CI_STATE_FAILED.getEnumValue())))
			{
				return;
			}

			// A new handler is built for every document that gets this far. doInit runs only when
			// the constructor left the handler uninitialized.
			caExtractingHandler = new CvCAExtractionHandler(paramSolrQueryRequest.getParams(), true, contentId);
			if (caExtractingHandler.isInitialized() == false)
			{
				caExtractingHandler.doInit(this.paramSolrQueryRequest, this.paramSolrQueryResponse);
			}
			caExtractingHandler.setSolrDoc(doc);

			String extension = (String) doc.getFieldValue(CvContentExtractorConstants.FILEEXTENSION);
			// The extension is lower-cased before lookup, so "PDF" matches an entry "pdf". With no
			// filter list or a blank extension, nothing is filtered out.
			if(caExtractingHandler.getFilterList() != null && !CommonUtils.StringNullOrWhiteSpace(extension) && !caExtractingHandler.getFilterList().contains(extension.toLowerCase()))
			{
				log.info("Document with contentId[{}] and file extension[{}] will be skipped for extraction.",doc.get(CvContentExtractorConstants.CONTENT_ID).getValue().toString(),extension);
				return;
			}

			String getPath = this.paramSolrQueryRequest.getParams().get("literal.getpath");
			// With a literal.getpath parameter and a local handler, the file is read in place and
			// is and fileName stay null. A missing file throws FileNotFoundException, which is
			// rethrown as a SolrException.
			if(!CommonUtils.StringNullOrWhiteSpace(getPath) && caExtractingHandler.isCALocal()) 
			{
				if(!new File(getPath).exists())
				{
					throw new FileNotFoundException(getPath);
				}

				if (caExtractingHandler.isCALocal())
				{
					caExtractingHandler.setLocalFilePath(getPath);
					log.error("Using the local file path[{}] for processing for the contentID[{}]",getPath,contentId);
				}
			}
			else
			{
				// Otherwise the path and temp flag come from the response values. Without a path,
				// is stays null and extraction gets only the file name.
				String path = (String) paramSolrQueryResponse.getValues().get(CvContentExtractorConstants.CA_REQUESTED_FILE);
				if (path != null && path.isEmpty() == false)
				{
					jsonFile = new File(path);
					is = new FileInputStream(jsonFile);
					isTemp =(Boolean) paramSolrQueryResponse.getValues().get(CvContentExtractorConstants.IS_TEMP_FILE);

				}
				fileName = (String) doc.getFieldValue(CvContentExtractorConstants.FILE_NAME);
			}

			try 
			{
				start = Instant.now();
				// Success needs an initialized handler and a non-null extraction result. A null
				// result is only logged as a failure and throws nothing.
				if (caExtractingHandler.isInitialized() && caExtractingHandler.doExtraction(is, fileName) != null)
				{
					l_success = true;
				}
			}catch (Exception se) 
			{
				// A refused connection maps to CvError 594, a CvException to the handler's
				// CA_REQUEST_FAILED code with its message, and anything else to a SolrException.
				if (se instanceof HttpHostConnectException)
				{
					log.error("Exception in submitting request to content analyzer:[Content Extractor Service Down] ");
					throw new CvError(594, "Content Extractor Service Down");
				}
				else if (se instanceof CvException)
				{
					log.error("Exception in submitting request to content analyzer: {} ", ((CvException) se).getErrorMessage());
					throw new CvError(CvCAExtractionHandler.CA_REQUEST_FAILED, ((CvException) se).getErrorMessage());
				}
				else 
				{
					log.error("Exception in submitting request to content analyzer: " + se.getMessage());
					throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, se);
				}
			}
			finally {
				if (doc.get(CvContentExtractorConstants.CONTENT_ID) != null)
				{
					if (l_success)
					{
						// The threshold is the integer system property named by
						// SLOW_PROCESSING_THRESHHOLD, in milliseconds, with a default of 60000. A
						// 75000 ms call logs at info and a 2000 ms call at debug.
						if (Duration.between(start, Instant.now()).toMillis() > Integer.getInteger(CvContentExtractorConstants.SLOW_PROCESSING_THRESHHOLD, 60000))
						{
							log.info("Successfully submitted the request for entity extraction with contentId[{}] in Time[{}] milliseconds", doc.get(CvContentExtractorConstants.CONTENT_ID).getValue().toString(), Duration.between(start, Instant.now()).toMillis());
						}
						else
						{
							log.debug("Successfully submitted the request for entity extraction with contentId[{}] in Time[{}] milliseconds", doc.get(CvContentExtractorConstants.CONTENT_ID).getValue().toString(), Duration.between(start, Instant.now()).toMillis());
						}
					}
					else
					{
						log.error("Failed to submit the request for entity extraction with contentId[{}] in Time[{}] milliseconds", doc.get(CvContentExtractorConstants.CONTENT_ID).getValue().toString(), Duration.between(start, Instant.now()).toMillis());
					}
				}
			}
		} 
		catch (Exception e) 
		{
			// Setting this flag stops the finally from forwarding a document whose processing
			// threw.
			l_failed = true;
			log.error(e.getMessage());
			throw new SolrException(SolrException.ErrorCode.SERVER_ERROR, e);
		} 
		finally 
		{
			// The stream is closed before the file it reads is deleted, and only a file flagged as
			// temporary is removed.
			if (is != null)
			{
				IOUtils.closeQuietly(is);
			}

			if (isTemp)
			{
				if (jsonFile != null)
				{
					jsonFile.delete();
				}
			}

			// Every document that did not fail goes on down the chain, extracted or skipped.
			if (!l_failed)
			{
				super.processAdd(cmd);
			}
		}
	}

	// Sets CAState to 2 for the document with the given content id through the atomic update handler
	void updateCaStatus(SolrCore ao_Core, String as_ContentId)
	{
		LocalSolrQueryRequest lo_qr = null;
		try
		{
			// The handler's response is discarded. The local request is closed even when
			// handleRequest throws, and the exception still reaches the caller.
			SolrRequestHandler lo_Rh = ao_Core.getRequestHandler("/atomic");
			Collection<ContentStream> lo_Streams = new ArrayList<ContentStream>();
			ContentStream lo_contentStream = new ContentStreamBase.StringStream("<add><doc><query>contentid:" + as_ContentId + "</query><field name=\"CAState\" update=\"set\">2</field></doc></add>");
			lo_Streams.add(lo_contentStream);
			ModifiableSolrParams lo_sp = new ModifiableSolrParams();
			lo_qr = new LocalSolrQueryRequest(ao_Core, lo_sp);
			SolrQueryResponse lo_rsp = new SolrQueryResponse();
			lo_qr.setContentStreams(lo_Streams);
			lo_Rh.handleRequest(lo_qr, lo_rsp);
		}
		finally
		{
			if (lo_qr != null)
			{
				lo_qr.close();
			}
		}
	}
}
