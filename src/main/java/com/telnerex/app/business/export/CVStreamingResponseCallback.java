/*
 * Writes each Solr document streamed from a query as one CSV row, with columns in the order of a
 * comma-separated field list. For each field it looks up an optional JSON formatter description by
 * field name, builds a formatter through CvCSVFieldFormatterFactory, and passes it either the
 * whole multi-valued collection or the single value's string. The CsvWriter belongs to the caller,
 * which writes the header and closes it; this class only writes cells and ends records.
 */
package com.telnerex.app.business.export;

import com.telnerex.common.util.StackTraceUtil;
import com.csvreader.CsvWriter;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVStreamingResponseCallback extends StreamingResponseCallback {

	private static Logger log = LoggerFactory.getLogger(CVStreamingResponseCallback.class);

	private CsvWriter csvOut;
	
	private String[] fl = null;
	private Map<String, JsonObject> formatterMap = new HashMap<String, JsonObject>();

	
	public CVStreamingResponseCallback(PrintStream outStream) {
		
	}
	
	public CVStreamingResponseCallback(CsvWriter widgetCsvWriter,
			String flstr,Map<String, JsonObject> formatterMap) {
		this.csvOut = widgetCsvWriter;
		// Names are trimmed so "name, size" gives the columns "name" and "size".
		this.fl  = flstr.split(",");
		for (int i = 0; i < this.fl.length; i++) {
			this.fl[i]  = this.fl[i].trim();
		}
		this.formatterMap = formatterMap;
	}

	/**
	 * Page metadata is not used; only the documents become rows.
	 */
	@Override
	public void streamDocListInfo(long numFound, long start, Float maxScore) {
	}

	@Override
	public void streamSolrDocument(SolrDocument doc) {
		try {
			for (int i = 0; i < this.fl.length; i++) {
				String field = this.fl[i];
				JsonObject formatterInfo = formatterMap.get(field);
				Object value = doc.getFieldValue(field);
				String writeValue = null;

				CvCSVFieldFormatter iCvCSVFieldFormatter = null;
				boolean isSingleValued = false;

				try {
				// A new formatter is built for every field of every document; its "type" is
				// matched case-insensitively, for example "size".
				if (formatterInfo != null) {
					String formatterTypeStr = formatterInfo.get("type").getAsString();
					iCvCSVFieldFormatter = CvCSVFieldFormatterFactory.newInstance(
							CvCSVFieldFormatterFactory.getFormatterType(formatterTypeStr));
					iCvCSVFieldFormatter.setFormatterInfo(formatterInfo);
				}
					if (value != null) {
						if (value instanceof Collection<?>) {
							try {
								Collection<?> values = (Collection<?>) value;

								if (iCvCSVFieldFormatter != null) {
									iCvCSVFieldFormatter.setValueToFormat(values);
									writeValue = iCvCSVFieldFormatter.format();
								} else
									writeValue = Arrays.toString(values.toArray());
							} catch (Exception e) {
								// Falls back to the plain text, which the formatter is then given
								// as a single value.
								log.debug(String.format("Exception for collection field %s with %s", field, e.getMessage()));
								writeValue = value.toString();
								isSingleValued = true;
							}
						} else {
							writeValue = value.toString();
							isSingleValued = true;
						}
						if (isSingleValued && iCvCSVFieldFormatter != null) {
							iCvCSVFieldFormatter.setValueToFormat(writeValue);
							writeValue = iCvCSVFieldFormatter.format();
						}

					}

				} catch (Exception e) {
					log.info(String.format("Exception for field %s with %s", field, e.getMessage()));
				}
				// A missing or failed field still writes an empty cell, so later columns stay
				// under their headers.
				if (writeValue == null)
					writeValue = "";

				this.csvOut.write(writeValue);
			}
		}

		catch (Exception e) {
			log.error(StackTraceUtil.getBriefErrorDetail(e));
		} finally {
			if (this.csvOut != null)
				try {
					this.csvOut.endRecord();
				} catch (IOException e) {
					log.info(StackTraceUtil.getBriefErrorDetail(e));
				}
		}
	}

}
