/*
 * Exports the results of a Solr query to a CSV file, then packs it into a zip in the destination
 * folder; run() lets it execute on its own thread. queryDocuments builds the query from the
 * request's Solr and crawl parameters, writes a header row from the field list, and pages through
 * the results with a cursor mark, letting CVStreamingResponseCallback write one row per streamed
 * document. When paging ends it closes the writer and client, zips the CSV with zipFile and
 * deletes the CSV, recording progress in state, which getState reports as starting, running,
 * finished or Exception.
 */
package com.telnerex.app.business.export;

import com.telnerex.app.bean.NameValueMap;
import com.telnerex.app.bean.RequestParams;
import com.telnerex.app.jersey.resources.BaseResource;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.csvreader.CsvWriter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.CursorMarkParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvCSVExporter extends BaseResource implements Runnable {

	private static transient Logger log = LoggerFactory
			.getLogger(CvCSVExporter.class);
	/**
	 * The CSV is written as fileName.csv and the zip as fileName.zip, both inside destination.
	 */
	String destination;
	String fileName;
    RequestParams requestParams;
	
	/**
	 * fl is the user column list, where an entry "a:b" becomes column "a"; docTransformFL is what
	 * is actually sent to Solr as fl.
	 */
	String fl;
	String query;
	String coreName;
	String handler;
	private StreamingResponseCallback callback;
	private String state;

	/**
	 * Wall-clock millis used only for the finish log; results holds numFound from the last page.
	 */
	private long start;
	private long end;
	private long results;
	
	// Rows fetched per cursor request
	private int rows = 10000;
	
	private String docTransformFL = null;

	private String formattersInfo = null;
	
	private HashMap<String, JsonObject> formatterMap = new HashMap<String, JsonObject>();

	/**
	 * Solr cursor paging requires the sort to include the unique key field; a blank sortStr in the
	 * constructor keeps this default.
	 */
	private String sortStr="contentid asc";

	public CvCSVExporter(String query, String destination, String coreName,
			String fl, String fileName,  RequestParams requestParams,
			String docTransformFL,String sortStr,String formattersInfo) {
		
		this.query = query;
		this.destination = destination;
		this.coreName = coreName;
		this.fl = fl;
		this.fileName = fileName;
        this.requestParams = requestParams;
        this.docTransformFL = docTransformFL;
        if(!CvSolrCommonUtils.StringNullOrWhiteSpace(sortStr))
        	this.sortStr = sortStr;
        this.formattersInfo=formattersInfo;
	}

	/**
	 * Expects a JSON array such as [{"fl":"size","formatter":{"type":"size","precision":2}}],
	 * mapping "size" to the inner object; a later entry for the same field replaces an earlier
	 * one, and null leaves the map empty.
	 */
	private void createFormattersInfo(String formattersInfo) {
		if (formattersInfo != null) {
			JsonParser parser = new JsonParser();
			JsonElement elem = parser.parse(formattersInfo);
			JsonArray elemArr = elem.getAsJsonArray();
			for (JsonElement jsonElement : elemArr) {
				JsonObject oJsonObject = jsonElement.getAsJsonObject();
				String fl = oJsonObject.get("fl").getAsString();
				JsonObject oFormatter = oJsonObject.get("formatter").getAsJsonObject();
				formatterMap.put(fl, oFormatter);
			}
		}
	}
	
	/**
	 * Builds the field list for the callback, dropping any ":" suffix: "size_kb:size,name" gives
	 * ",size_kb,name," and then "size_kb,name" after trimming the outer commas.
	 */
	private String createProperFl(String fl)
	{
		String ret=",";
		String fl2add="";
		String[] flParts=this.fl.split(",");
		
		for(int i=0;i< flParts.length;i++)
		{
			fl2add=flParts[i];

			// For handling facet:field format of flds
			if(fl2add.indexOf(":")!=-1)
				fl2add=flParts[i].substring(0,flParts[i].indexOf(":"));

			ret+=fl2add+",";
		}
		return ret.substring(1,ret.lastIndexOf(","));	
	}
	
	/**
	 * Same split as createProperFl but as an array for the header row, so header cells and row
	 * cells come from the same this.fl in the same order.
	 */
	private String[] createProperFlArr(String fl)
	{
		List<String> arr= new ArrayList<String>();
		String fl2add="";
		String[] flParts=this.fl.split(",");
		
		for(int i=0;i< flParts.length;i++)
		{
			fl2add=flParts[i];

			// For handling facet:field format of flds
			if(fl2add.indexOf(":")!=-1){
				fl2add=flParts[i].substring(0,flParts[i].indexOf(":"));
			}
			arr.add(fl2add);	
		}
		return arr.toArray(new String[0]);	
	}

	/**
	 * Both paths are made canonical, so a name such as "../x.csv" that resolves outside dir raises
	 * IOException instead of being opened.
	 */
	private static File resolveExportFile(String dir, String name) throws IOException {
		File base = new File(dir + File.separator).getCanonicalFile();
		File target = new File(dir + File.separator + name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()))
			throw new IOException("Export file is outside the destination folder: " + name);
		return target;
	}

	public String getState() {
		return state;
	}

	public void queryDocuments(String query, String destination,
			String coreName, String fileName) throws SolrServerException,
			IOException {

		OutputStream fos = null;
		File widgetOutFile = null;
		CsvWriter widgetCsvWriter = null;
		CvSolrClient server = null;

		try {

			this.state = "starting";

			server = new CvSolrClient();
			start = System.currentTimeMillis();

            ModifiableSolrParams param = new ModifiableSolrParams();
            // Solr parameters from the request are added first, then the sort, and all are merged
            // into the query below.
            List<NameValueMap> nvlist = requestParams.getSolrParamList();
            if (null != nvlist) {
                for (NameValueMap mp : nvlist) {
                    param.add(mp.getKey(), new String[] { mp.getValue() });
                }
            }
            param.add("sort", new String[] { this.sortStr});

			// The check is substring containment on these lists, so any crawl key contained in
			// them, such as "q" or "rows", is skipped.
			String attr = "coreName,fl,rows,q";
			String dtformatparams = "clientTimezone,clientDateTime";
			SolrQuery q = new SolrQuery(query);
			//For handling multiDTs.
			q.set("fl", new String[]{docTransformFL});
			q.setRows(rows);
			q.add(param);
			nvlist = requestParams.getCrawlParamList();
			for (NameValueMap mp : nvlist) {
	            if (attr.contains(mp.getKey()) || dtformatparams.contains(mp.getKey()))
	            {
				continue;
	            }
				// A handler value such as "export" becomes "/export" and selects the request
				// handler instead of being sent as a parameter.
				if ("handler".equals(mp.getKey())) {
					String handler = mp.getValue();
					if (!handler.startsWith(("/")))
						handler = "/" + handler;
					q.setRequestHandler(handler);
					continue;
				}
	            q.add(mp.getKey(),
	                    new String[] { mp.getValue() });
	        }

			// The CSV is written as UTF-8 through the buffered writer that CsvWriter wraps.
			File fname = resolveExportFile(destination, fileName + ".csv");
			Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fname), "UTF-8"));

			widgetCsvWriter = new CsvWriter(out, ',');
			
			String fList = createProperFl(this.fl);
			String[] flarr = createProperFlArr(this.fl);
			
			// createFormattersInfo
			createFormattersInfo(this.formattersInfo);
			
			// The header goes out before any document is streamed.
			widgetCsvWriter.writeRecord(flarr);
			this.callback = new CVStreamingResponseCallback(
					widgetCsvWriter,
					fList,formatterMap);
			QueryResponse rsp = null;

			// Each request streams one page of at most rows documents to the callback; paging
			// stops when Solr returns the same cursor mark that was sent.
			String cursorMark = CursorMarkParams.CURSOR_MARK_START;
			boolean done = false;
			this.state = "running";
			while (!done) {
				q.set(CursorMarkParams.CURSOR_MARK_PARAM, cursorMark);
				rsp = server.queryAndStreamResponse(coreName, q, this.callback);
				results = rsp.getResults().getNumFound();
				String nextCursorMark = rsp.getNextCursorMark();
				if (cursorMark.equals(nextCursorMark)) {
					done = true;
				}
				cursorMark = nextCursorMark;
			}

			// For ending solr async sessions
			widgetCsvWriter.flush();
			widgetCsvWriter.close();
			server.close();
			// Set to null so the finally block does not close the client a second time.
			server = null;
			
			// Zip the csv file as .zip
			// zipFile logs its own errors and answers false; a failed zip is reported here so
			// the CSV is kept.
			if (!zipFile(destination, fileName))
				throw new IOException("Could not zip " + fileName + ".csv");
			// widgetOutFile is set only after zipping succeeds, so a failure earlier leaves the
			// CSV on disk for the finally block to skip.
			widgetOutFile = new File(destination + "/" + fileName + ".csv");
			if (!widgetOutFile.delete())
				log.info("could not delete file " + fileName + ".csv");

			end = System.currentTimeMillis();
			this.state = "finished";
			log
					.info("[CSVExporter]\t" + coreName + " total Time Taken:"
							+ (end - start) / 1000 + "secs. Total Count:"
							+ results);

		} catch (Exception e) {
			// Errors are logged and recorded in state rather than thrown to the caller.
			log.error(StackTraceUtil.getBriefErrorDetail(e));
			this.state = "Exception";
		} finally {
			if (widgetCsvWriter != null)
				widgetCsvWriter.close();
			if (fos != null)
				fos.close();
			if (widgetOutFile != null)
				widgetOutFile.delete();
			if (server != null) {
				try {
					server.close();
				} catch (Exception e) {
					log.error(StackTraceUtil.getBriefErrorDetail(e));
				}
			}
		}

	}

	/**
	 * Uses the fields captured by the constructor; callers poll getState for the outcome.
	 */
	public void run() {
		try {
			this.queryDocuments(this.query, this.destination, this.coreName,
					this.fileName);
		} catch (Exception e) {
			log.error(StackTraceUtil.getBriefErrorDetail(e));
		}

	}

	public void setState(String state) {
		this.state = state;
		
	}
	
	/**
	 * The zip holds a single entry named attachName.csv, copied in 1024-byte chunks. Answers false
	 * when zipping failed.
	 */
	boolean zipFile(String path, String attachName) {

		byte[] buffer = new byte[1024];

		// Both the zip and the source CSV go through resolveExportFile, so neither can land
		// outside path.
		try (FileOutputStream fos = new FileOutputStream(resolveExportFile(path, attachName + ".zip"));
				ZipOutputStream zos = new ZipOutputStream(fos)) {

			ZipEntry ze = new ZipEntry(attachName + ".csv");
			zos.putNextEntry(ze);

			try (FileInputStream in = new FileInputStream(resolveExportFile(path, attachName
					+ ".csv"))) {

			int len;
			// read returns -1 at end of file, which ends the copy.
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}

			in.close();
			}
			zos.closeEntry();
			zos.close();
			log.info("zipped to file" + attachName);
			return true;

		} catch (IOException ex) {
			log.error(StackTraceUtil.getBriefErrorDetail(ex));
			return false;
		}
	}
}
