package com.telnerex.app.business.meta;

import com.telnerex.app.bean.GenericMetaInfo;
import com.telnerex.app.business.crawl.csv.CSVDataSourceValidator;
import com.telnerex.app.utils.CSVDetectDataType;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.telnerex.solr.client.solrj.impl.CvSolrClient;
import com.telnerex.solr.datasource.SchemaConfBase;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.CommonParams;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.apache.solr.internal.csv.CSVParser;
import org.apache.solr.internal.csv.CSVStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVMetaInfo extends BaseMetaInfo {
	
	private final static Logger log = LoggerFactory.getLogger(CSVMetaInfo.class);
	private final int DEFAULT_ROW_COUNT = 5;

	@Override
	public GenericMetaInfo getInfo(GenericMetaInfo info) {

		GenericMetaInfo response = new GenericMetaInfo();
		
		String csvFilePath;
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;

		try {

			csvFilePath = FilenameUtils.separatorsToSystem(info.additionalInfos.get("filePaths"));
			
			if (csvFilePath.toUpperCase().contains(".ZIP")) {
				throw new CvException(185, "CSV preview not supported with Zip files.");
			}
			
			Integer rows = TryParse.integer(info.additionalInfos.get("rows"), DEFAULT_ROW_COUNT); // Number of rows to read from the file.
			String sep = info.additionalInfos.get("separator");

			String dsCoreName = info.additionalInfos.get("DSCoreName");
			Map<String, String> fieldTypes = new HashMap<String, String>();
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsCoreName)) {
				log.info("Core name is not provided.");
			} else {
				SolrQuery query = new SolrQuery();
				query.add(CommonParams.QT, "/schema/fields");
				QueryResponse qResponse = null;
				CvSolrClient client = null;

				try {
					client = new CvSolrClient();
					qResponse = client.query(dsCoreName, query);
					ArrayList<SimpleOrderedMap<?>> fields = (ArrayList<SimpleOrderedMap<?>>) qResponse.getResponse().get("fields");

					for (SimpleOrderedMap<?> field : fields) {
						fieldTypes.put(field.get("name").toString(),
								field.get("type").toString());
					}
				} catch (Exception e) {
					log.error("could not read schema from solr");
				} finally {
					if (client != null) {
						try {
							client.close();
						} catch (IOException e) {
							log.error("Failed to close client connection. Exception: {}", StackTraceUtil.getBriefErrorDetail(e));
						}
					}
				}
			}

			char encapsulator = '\u0000';
			sep = CSVDataSourceValidator.getSeparator(sep);
			if (sep != null) {
				sep = StringEscapeUtils.unescapeHtml(sep);
				if (sep.toString().length() != 1) {
					String str = "Invalid separator:'" + sep + "'";
					throw new CvException(175, str);
				}
			} else
				sep = ",";

			String enc = info.additionalInfos.get("encapsulator");
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(enc))
				encapsulator = '"';
			else
				encapsulator = enc.toCharArray()[0];
			
			boolean headerIncluded = TryParse.bool(info.additionalInfos.get("header"), false);
			log.info("csvFile path = " + csvFilePath + " First line contains header = " + headerIncluded);

			response.queryInfo = new GenericMetaInfo.QueryInfo();
			response.queryInfo.init();
			response.queryInfo.outputInfos = new GenericMetaInfo.OutputInfo();
			response.queryInfo.outputInfos.init();

			CSVParser parser = null;
			String[] fieldnames = null;

			String userInputHeader = info.additionalInfos.get("fieldnames");
			if (!headerIncluded && CvSolrCommonUtils.StringNullOrWhiteSpace(userInputHeader)) {
				throw new CvException(171, "Must specify fieldnames=<fields>* or header=true");
			}
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(userInputHeader)) {
				fieldnames = userInputHeader.split(",");
			}

			fileReader = new FileReader(csvFilePath);
			bufferedReader = new BufferedReader(fileReader);
			CSVStrategy strategy = new CSVStrategy(sep.toString().charAt(0), encapsulator, '#', CSVStrategy.ESCAPE_DISABLED,
					false, false, false, true, CSVStrategy.DEFAULT_PRINTER_NEWLINE);
			parser = new CSVParser(bufferedReader, strategy);

			String[] values = null;
			for (int i = 0; (values = parser.getLine()) != null && i < rows; i++) {

				List<Object> row = new ArrayList<Object>();
				if (i == 0) {
					String[] col = null;

					if (fieldnames == null) {
						fieldnames = values;
						col = parser.getLine();
					} else {
						if (values.length != fieldnames.length)
							throw new CvException(60, "Must specify fieldnames=<fields>* or header=true");
						if (headerIncluded) {
							values = parser.getLine();
						}
						col = values;
					}
					if(fieldnames !=null && fieldnames.length>0 && (fieldnames[0].startsWith("\u00ef\u00bb\u00bf") || fieldnames[0].startsWith("\uFEFF"))){
						fieldnames[0] = fieldnames[0].substring(fieldnames[0].startsWith("\uFEFF") ? 1 : "\u00ef\u00bb\u00bf".length());
						log.info("Removed BOM character for field name [{}]",fieldnames[0]);
					}

					if (col == null)
						break;
					if (col.length > fieldnames.length)
						throw new CvException(60, "Data row has more columns than the field names");
					for (int ind = 0; ind < col.length; ind++) {
						GenericMetaInfo.ColumnsMetaInfo columnInfo = new GenericMetaInfo.ColumnsMetaInfo();
						columnInfo.columnName = fieldnames[ind];

						String solrCompatibleColName = SchemaConfBase.replaceSpecialChar(columnInfo.columnName);
						String type = fieldTypes.get(solrCompatibleColName);

						if (!CvSolrCommonUtils.StringNullOrWhiteSpace(type))
							columnInfo.dataType = type;
						else {
							CSVDetectDataType dtype = new CSVDetectDataType();
							Object obj = dtype.checkType(col[ind]);
							columnInfo.dataType = dtype.dataTypeStringSolrValue(obj);
						}

						response.queryInfo.columnNames.add(columnInfo);
						row.add(col[ind]);
					}
				} else {
					for (int ind = 0; ind < values.length; ind++)
						row.add(values[ind]);
				}

				response.queryInfo.outputInfos.rows.add(row);
			}
		}catch(FileNotFoundException fnfe){
			response.error = new ErrorObj(183, StackTraceUtil.getErrorMessage(fnfe));
			log.error("Exception Info:", fnfe);
		}catch(IOException ioe){
			response.error = new ErrorObj(184, StackTraceUtil.getErrorMessage(ioe));
			log.error("Exception Info:", ioe);
		}
		catch (CvException e) {
			log.info(e.getErrorMessage());
			response.error = new ErrorObj(e.getErrorCode(), e.getErrorMessage());
		}
		catch (Exception e) {
			response.error = new ErrorObj(1, StackTraceUtil.getErrorMessage(e));
			log.error("Exception Info:", e);
		}finally{
			try{
				if(bufferedReader!=null)
					bufferedReader.close();
				if(fileReader!=null)
					fileReader.close();
			}catch(Exception e){}
		}
		return response;
	}
}
