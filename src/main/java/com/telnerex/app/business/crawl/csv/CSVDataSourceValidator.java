/*
 * Validates a CSV data source's settings and files before indexing, and derives Solr schema fields
 * from its column names. All settings live in one property bag, either a CSVDataSource's
 * properties or a plain input map, read and written only through getValue, setValue and
 * removeValue. validateBasicInputs builds the parse strategy, resolves or copies the source
 * folder, gathers files (extracting zips), takes column names from the fieldnames property or the
 * first file's header, and checks that each file has that many columns. It then maps columns to
 * schema fields, optionally creates the new ones, and stores validated_file_paths and
 * updated_fieldnames for later steps. Extracted files and local copies are tracked under
 * delete_extract_files and localFolderPath, and are removed by cleanUp, at the end of validation
 * outside a data-source context, or on any failure.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.jersey.resources.DSStatusResource;
import com.telnerex.app.utils.FileOperation;
import com.telnerex.common.CvSchemaField;
import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.exception.CvException;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.TryParse;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.telnerex.solr.datasource.CoreCollections;
import com.telnerex.solr.datasource.SchemaConfBase;
import com.telnerex.solr.datasource.SchemaFields;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.solr.internal.csv.CSVParser;
import org.apache.solr.internal.csv.CSVStrategy;
import org.apache.solr.schema.IndexSchema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVDataSourceValidator {
	private static transient Logger log = LoggerFactory
			.getLogger(CSVDataSourceValidator.class);

	/**
	 * Compiled once; validateBasicInputs uses it with a limit of -1 so trailing empty column names
	 * survive the split.
	 */
	private static Pattern commaSplit = Pattern.compile(",");
	public static final String UTF8_BOM = "\u00ef\u00bb\u00bf";

	/**
	 * Maps user-facing type aliases to schema field type names, adding an alias only when the
	 * schema defines its target type. For example, a schema with long but no int yields
	 * bigint->long, while integer is absent, so getSchemaField falls back to the default type for
	 * it.
	 */
	public static Map<String, String> getcustomToSolrFieldMap(IndexSchema ischema) throws Exception {

		Map<String, String> mapStruct = new HashMap<String, String>();

		List<String> fieldTypes = new ArrayList<String>(ischema.getFieldTypes().keySet());

		if (SchemaConfBase.isFieldTypeValid("int", fieldTypes)) {
			mapStruct.put("integer", "int");
			mapStruct.put("int", "int");
		}

		if (SchemaConfBase.isFieldTypeValid("long", fieldTypes)) {
			mapStruct.put("bigint", "long");
			mapStruct.put("long", "long");
		}
		
		if (SchemaConfBase.isFieldTypeValid("tlong", fieldTypes)) {
			mapStruct.put("tlong", "tlong");
		}		
		
		if (SchemaConfBase.isFieldTypeValid("tfloat", fieldTypes)) {
            mapStruct.put("tfloat", "tfloat");
        }
		
		if (SchemaConfBase.isFieldTypeValid("boolean", fieldTypes)) {
			mapStruct.put("boolean", "boolean");
			mapStruct.put("bool", "boolean");
		}

		String doubleStr = "double";
		String tdoubleStr = "tdouble";
		if (SchemaConfBase.isFieldTypeValid(doubleStr, fieldTypes)) {
			mapStruct.put(doubleStr, doubleStr);
			// Both aliases are added on the strength of the double type alone; tdouble maps to
			// itself here.
			mapStruct.put(tdoubleStr, tdoubleStr);
		}

		String string = "string";
		if (SchemaConfBase.isFieldTypeValid(string, fieldTypes)) {
			mapStruct.put("string", string);
			mapStruct.put("literal", string);
		}

		string = "longstring";
		if (SchemaConfBase.isFieldTypeValid(string, fieldTypes)) {
			mapStruct.put("longstring", string);
		}

		string = "lowercase";
		if (SchemaConfBase.isFieldTypeValid(string,fieldTypes)) {
			mapStruct.put("lowercase", string);
		}

		string = "lowercase";
		if (SchemaConfBase.isFieldTypeValid(string,fieldTypes)) {
			mapStruct.put("lowercase", string);
		}

		string = "text_general_rev";
		if (SchemaConfBase.isFieldTypeValid(string, fieldTypes)) {
			mapStruct.put("text_general_rev", string);
		}
		
		string = "epoch";
		if (SchemaConfBase.isFieldTypeValid(string,fieldTypes)) {
			mapStruct.put("epoch", string);
		}
		// Every date-like alias resolves to tdate, so a column typed time or datetime becomes a
		// tdate field when the schema has that type.
		String dateStr = "tdate";
		if (SchemaConfBase.isFieldTypeValid(dateStr,fieldTypes)) {
			mapStruct.put("date", dateStr);
			mapStruct.put("tdate", dateStr);
			mapStruct.put("time", dateStr);
			mapStruct.put("timestamp", dateStr);
			mapStruct.put("datetime", dateStr);
		}

		return mapStruct;
		
	}

	/**
	 * Same alias idea as getcustomToSolrFieldMap but fixed, with no schema lookup: number and
	 * tdouble map to double, and datetime is not included.
	 */
	public static Map<String, String> getcustomToSolrFieldMapFromAssumedDatatype( ) throws Exception {

		Map<String, String> mapStruct = new HashMap<String, String>();


		String booleanStr = "boolean";
		String doubleStr = "double";
		String intStr = "int";
		String longStr = "long";
		String stringStr = "string";

		String dateStr = "tdate";

		mapStruct.put("integer", intStr);
		mapStruct.put("int", intStr);

		mapStruct.put("bigint", longStr);
		mapStruct.put("long", longStr);

		mapStruct.put(booleanStr, booleanStr);
		mapStruct.put("bool", booleanStr);


		mapStruct.put("tdouble", doubleStr);
		mapStruct.put(doubleStr, doubleStr);
		mapStruct.put("number", doubleStr);

		mapStruct.put("string", stringStr);
		mapStruct.put("literal", stringStr);

		mapStruct.put("tdate", dateStr);
		mapStruct.put("date", dateStr);
		mapStruct.put("time", dateStr);
		mapStruct.put("timestamp", dateStr);


		return mapStruct;

	}
	/**
	 * Millisecond-resolution UTC stamp with dots instead of colons; callers append it to directory
	 * names, so two calls within the same millisecond produce the same name.
	 */
	public static String getDataTimeStamp() {
		SimpleDateFormat formatUTC = new SimpleDateFormat(
				"yyyy-MM-dd HH.mm.ss.SSS");
		formatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatUTC.format(new Date());
	}
	/**
	 * Builds an indexed, stored, single-valued field definition. The type is the mapped schema
	 * type when columnType is a known alias, otherwise defaultField; for example, "bigint" gives
	 * "long" when mapped, while "default" or an unknown alias such as "varchar" gives
	 * defaultField.
	 */
	public static CvSchemaField getSchemaField(String name, String columnType,
			Map<String, String> typeToFieldMap, String defaultField) {

		CvSchemaField schField = new CvSchemaField();
		schField.setFieldName(name);
		schField.setIndexed(true);
		schField.setMultiValued(false);
		schField.setSearchDefault(true);
		schField.setStored(true);
		schField.setAutocomplete(false);
		schField.setSpellcheck(false);
		schField
				.setType(typeToFieldMap.containsKey(columnType) ? typeToFieldMap
						.get(columnType) : defaultField);
		return schField;

	}

	/**
	 * Translates the words TAB and SPACE into the characters they name; any other value, including
	 * null, is returned unchanged for the caller to validate.
	 */
	public static String getSeparator(String separator){

		String retValue =separator;
		HashMap<String, String> preDefined = new HashMap<String, String>();
		preDefined.put("TAB","\t");
		preDefined.put("SPACE"," ");
		if(separator!=null && preDefined.containsKey(separator))
		{
			retValue = preDefined.get(separator);
		}
		return retValue;

	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first; the separator
	 * suffix stops a sibling such as "/data/extract2" from matching base "/data/extract". The base
	 * itself is not counted as under itself, and any IOException counts as outside.
	 */
	private static boolean isUnderDirectory(String path, String baseDirectory) {
		try {
			String base = new File(baseDirectory).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return new File(path).getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Deduplicates in place while keeping first occurrences in order, e.g. [a,b,a] becomes [a,b];
	 * the same list object is returned, and null or empty input is returned untouched.
	 */
	public static List<String> removeDuplicates(List<String> inputLists)
	{
		if(inputLists!=null && !inputLists.isEmpty()){
			HashSet<String> hs = new LinkedHashSet<String>();
			hs.addAll(inputLists);
			inputLists.clear();
			inputLists.addAll(hs);
		}
		return inputLists;
	}

	/**
	 * Exactly one of csvDS and inputMap is set by the constructors; getValue prefers csvDS when it
	 * is present.
	 */
	private CSVDataSource csvDS = null;

	private Map<String, Object> inputMap = null;

	/**
	 * True only when built from a CSVDataSource; it enables folder handling in getAllFilePaths and
	 * keeps extracted files after successful validation.
	 */
	boolean isDSContext = false;

	/**
	 * Used only to build SchemaFields when new fields are created.
	 */
	private CvConfig config;

	public CSVDataSourceValidator(CvConfig config, CSVDataSource csvDS) {
		this.csvDS = csvDS;
		this.isDSContext = true;
		this.config = config;
	}

	public CSVDataSourceValidator(CvConfig config,
			Map<String, Object> inputMap) {
		this.config = config;
		this.inputMap = inputMap;

	}

	/**
	 * Merges paths into the delete_extract_files property, accepting a missing value, a single
	 * String or a List. An existing List is appended to in place; setValue ignores a null list, so
	 * any other stored type leaves the property unchanged.
	 */
	private void addToDeleteExtractList(List<String> newEntries) {

		if (newEntries == null || newEntries.isEmpty()) {
			return;
		}

		String key = "delete_extract_files";
		List<String> list = null;
		Object o = getValue(key);
		if (o == null) {
			list = new ArrayList<String>();
			list.addAll(newEntries);
		} else if (o instanceof String) {
			list = new ArrayList<String>();
			list.add((String) o);
			list.addAll(newEntries);
		} else if (o instanceof List<?>) {
			list = (List<String>) o;
			list.addAll(newEntries);
		}

		setValue(key, list);

	}

	/**
	 * Removes extracted files, the local folder copy, listed input files outside the source
	 * folder, and the per-source upload folder.
	 */
	public void cleanUp() {
		this.deleteDataSourceFiles();
	}

	private void deleteDataSourceFiles() {
		this.deleteExtractList();
		this.deleteLocalFolder();
		// Copies into a fresh list so the removals below do not touch the lists stored in the
		// properties.
		List<String> files = new ArrayList<String>();
		files.addAll(getList(getValue("filePaths")));
		files.addAll(getList(getValue("zipPaths")));
		files.addAll(getList(getValue("validated_file_paths")));
				
		if (!files.isEmpty()) {
			
			//Skip files that live under the source folder, they must not be deleted
            String directory = getString("folder");
            if(!CvSolrCommonUtils.StringNullOrWhiteSpace(directory))
            {
            	List<String> tobeSkipped = new ArrayList<String>();
            	for(String file: files)
            	{
            		// A plain string prefix test, not a canonical one, so the folder value must be
            		// spelled as the file paths are.
            		if(file.startsWith(directory))
            		{
            			tobeSkipped.add(file);
            		}
            	}
            	if(!tobeSkipped.isEmpty())
            	{
            		files.removeAll(tobeSkipped);
            	}
            }
			
			FileOperation.DeleteFileList(files);
		}
		// Both an id above zero and a non-blank name are required before the upload folder name
		// can be formed.
		int dsId = getInt("id",0 );
		String displayName = getString("name");
		//cleanup data source specific directory for file upload 
		if(dsId > 0 && !CvSolrCommonUtils.StringNullOrWhiteSpace(displayName))
		{
			// For name "sales" and id 7 this is UPLOAD_DATA_HOME/sales_7; isUnderDirectory then
			// rejects names that resolve outside that home.
			String uploadfileFolder = CvSolrConstants.UPLOAD_DATA_HOME + File.separator + displayName+"_"+dsId;
			if (isUnderDirectory(uploadfileFolder, CvSolrConstants.UPLOAD_DATA_HOME)) {
				log.info("Cleaning up folder {}",uploadfileFolder);
				FileOperation.DeleteDirectory(uploadfileFolder);
			} else {
				log.warn("Skipping cleanup of folder {} outside of the upload directory", uploadfileFolder);
			}
			
		}
		
	}

	/**
	 * Only list values are handled; null entries and paths outside the extract home are logged and
	 * skipped instead of deleted.
	 */
	private void deleteExtractList() {
		String key = "delete_extract_files";
		Object o = getValue(key);
		if (o != null && o instanceof List<?>) {
			List<String> list = (List<String>) o;
			List<String> deletable = new ArrayList<String>();
			for (String entry : list) {
				if (entry != null && isUnderDirectory(entry, CvSolrConstants.CSV_EXTRACT_DATA_HOME)) {
					deletable.add(entry);
				} else {
					log.warn("Skipping deletion of [{}] outside of the extract directory", entry);
				}
			}
			FileOperation.DeleteFileList(deletable);
		}
	}

	/**
	 * Deletes the recorded local copy of a remote folder, but only when it resolves inside the
	 * extract home.
	 */
	private void deleteLocalFolder() {
		String key = "localFolderPath";
		Object o = getValue(key);
		if (o != null && o instanceof String) 
		{
			String path = (String)o;
			if (isUnderDirectory(path, CvSolrConstants.CSV_EXTRACT_DATA_HOME)) {
				FileOperation.DeleteDirectory(path);;
			} else {
				log.warn("Skipping deletion of folder [{}] outside of the extract directory", path);
			}
		}
	}

	/**
	 * Extracts each entry into destinationDirectory and returns the absolute paths of the regular
	 * files written (directories are not listed). Returns null when the zip is missing or any
	 * exception occurs; the caller treats null as a failed extraction.
	 */
	public List<String> extractZipFiles(String zipFile,
			String destinationDirectory, ErrorObj error) {
		List<String> files = new ArrayList<String>();
		ZipInputStream zis = null;
		try {
			byte[] buffer = new byte[1024];
			// create output directory if not exists
			File folder = new File(destinationDirectory);

			File zipF = new File(zipFile);
			// Returns before the destination directory is created, so nothing is left to clean up
			// in this case.
			if (!zipF.exists()) {
				error = new ErrorObj(173, "Input zip file " + zipFile
						+ "doesnt exists");
				return null;
			}

			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdirs();
			}

			// get the zip file content
			zis = new ZipInputStream(
					new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				// Entry names are joined onto the destination as given, so a name holding ".." can
				// resolve above it; the canonical check below skips such entries.
				File newFile = new File(destinationDirectory + File.separator
						+ fileName);
				// skip entries that would be written outside the destination directory
				if (!newFile.getCanonicalPath().startsWith(
						folder.getCanonicalPath() + File.separator)) {
					log.warn("Skipping zip entry [{}] outside of the extract directory", fileName);
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				if (ze.isDirectory()) {
					newFile.mkdirs();
				} else {
					// The path is recorded before the bytes are written; a write failure jumps to
					// the catch and the whole result becomes null.
					files.add(newFile.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(newFile);
					try {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					} finally {
						fos.close();
					}
				}

				zis.closeEntry();
				ze = zis.getNextEntry();
			}

			zis.close();
		} catch (Exception ex) {
			log.warn("Exception during extracting zip file", ex);
			error = new ErrorObj(172, ex.getMessage());
			return null;
		} finally {
			// Covers early exits; the explicit close above makes this a second, quiet close on the
			// normal path.
			IOUtils.closeQuietly(zis);
		}
		return files;
	}

	/**
	 * Collects the listed file and zip paths and, in a data-source context, every file in the
	 * local copy or the source folder. Any path with a zip extension is moved into the zip list,
	 * each existing zip is extracted, and the extracted files join the result, which is returned
	 * deduplicated.
	 */
	private List<String> getAllFilePaths() throws CvException {
		List<String> files = new ArrayList<String>();
		List<String> zips = new ArrayList<String>();
		String coreName = null;
		files.addAll(getList(getValue("filePaths")));
		zips = getList(getValue("zipPaths"));
		if (isDSContext) {
			// The local copy made by validateBasicInputs takes precedence over the original
			// folder, which may be remote.
			String folderPath = getString("localFolderPath");
			if (CvSolrCommonUtils.StringNullOrWhiteSpace(folderPath)) {
				folderPath = getString("folder");
			}
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(folderPath)) {
				File file = new File(folderPath);
				if (file.exists()) {
					List<String> folderZipFiles = FileOperation.getFilesInDir(
							folderPath, new String[] { "zip" });
					List<String> folderRegularFiles = FileOperation
							.getFilesInDir(folderPath, null);

					if (!folderRegularFiles.isEmpty()) {
						files.addAll(folderRegularFiles);
					}
					if (!folderZipFiles.isEmpty()) {
						zips.addAll(folderZipFiles);
					}
				}
			}
		}

		// Zip paths can also arrive in filePaths or the folder listing; moving them here leaves
		// only plain files in the result, and the later deduplication absorbs any zip found twice.
		if (!files.isEmpty()) {
			List<String> zipFiles = new ArrayList<String>();
			for (String file : files) {
				if (FilenameUtils.getExtension(file).equalsIgnoreCase("zip")) {
					zipFiles.add(file);
				}
			}
			if (!zipFiles.isEmpty()) {
				if (zips == null) {
					zips = new ArrayList<String>();
				}
				zips.addAll(zipFiles);
				files.removeAll(zipFiles);
			}
		}
		if (zips != null && zips.size() > 0) {
			coreName = (String) getValue("corename");
			// Extraction happens under <extract home>/<corename>; a corename containing ".." could
			// lead elsewhere, which the check below turns into error 172.
			String parentPath = CvSolrConstants.CSV_EXTRACT_DATA_HOME + File.separator + coreName;
			zips = removeDuplicates(zips);
			for (String zip : zips) {
				zip = FilenameUtils.separatorsToSystem(zip);
				File z = new File(zip);
				// Zip paths that do not exist are skipped without any error.
				if(z.exists())
				{
					// For "data.zip" this gives <extract home>/<core>/data.zip_<timestamp>, so
					// repeated runs never share a directory.
					String extractDirectory = parentPath + File.separator
							+ z.getName() + "_"
							+ getDataTimeStamp();
					if (!isUnderDirectory(extractDirectory, CvSolrConstants.CSV_EXTRACT_DATA_HOME)) {
						throw new CvException(172,
								"Invalid extract directory for core " + coreName);
					}

					ErrorObj error = new ErrorObj();
					List<String> extractedfiles = extractZipFiles(zip,
							extractDirectory, error);
					if (error != null && error.getErrorCode() > 0) {
						throw new CvException(error.getErrorCode(),
								error.getErrorMessage());
					}
					if (extractedfiles == null) {
						// The directory may already hold some entries, so it is queued for
						// deletion before the exception is thrown.
						addToDeleteExtractList(Arrays.asList(extractDirectory));
						throw new CvException(172,
								"Exception during extracting zip file " + zip);
					}

					if (extractedfiles.size() > 0) {
						files.addAll(extractedfiles);
					}
					// The directory is appended after the files were copied into the result, so it
					// is deleted with them but never read as input.
					extractedfiles.add(extractDirectory);
					addToDeleteExtractList(extractedfiles);
				}
				
			}
		}
		files = removeDuplicates(files);
		return files;
	}

	private Boolean getBoolean(String fieldName) {
		return TryParse.getBoolean(getValue(fieldName));
	}

	/**
	 * Returns the stored map itself when present, or a new empty map, so callers never see null.
	 */
	private Map<String, String> getHashMap(String fieldName) {
		Map<String, String> fieldToDataTypeMap = new HashMap<String, String>();
		Object value = getValue(fieldName);
		if (value != null && value instanceof Map) {
			fieldToDataTypeMap = (Map<String, String>) value;
		}
		return fieldToDataTypeMap;
	}

	private int getInt(String fieldName, int defaultValue) {
		return TryParse.integer(getValue(fieldName), defaultValue);
	}

	/**
	 * Wraps a single String in a list and returns a stored List as is; null gives an empty list
	 * and any other type gives null.
	 */
	public List<String> getList(Object o) {
		List<String> args = null;
		if (o == null) {
			args = new ArrayList<String>();
		} else if (o instanceof String) {
			args = new ArrayList<String>();
			args.add((String) o);
		} else if (o instanceof List<?>) {
			args = (List<String>) o;
		}
		return args;

	}

	/**
	 * Creates a fresh timestamped folder under <extract home>/<core>/LocalFolder each time it is
	 * called.
	 */
	private String getNewLocalFolderPath(String coreName) {
		String parentPath = CvSolrConstants.CSV_EXTRACT_DATA_HOME + File.separator + coreName;
		String localPath = parentPath + File.separator + "LocalFolder"
				+ File.separator + getDataTimeStamp();
		new File(localPath).mkdirs();
		return localPath;

	}

	private String getString(String fieldName) {
		Object variable = getValue(fieldName);
		if (variable != null && variable instanceof String) {
			return (String) variable;
		} else {
			return null;
		}
	}

	/**
	 * Blank names give null without touching either store.
	 */
	private Object getValue(String name) {
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(name)) {
			return null;
		}
		if (this.csvDS != null) {
			return this.csvDS.getProperty(name);
		}
		return this.inputMap.get(name);
	}

	private void removeValue(String name) {
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(name)) {
			return;
		}
		if (this.csvDS != null) {
			this.csvDS.removeProperty(name);
		} else {
			this.inputMap.remove(name);
		}
	}

	/**
	 * Null values are ignored, so a key cannot be cleared through this method; removeValue does
	 * that.
	 */
	private void setValue(String name, Object value) {
		if (CvSolrCommonUtils.StringNullOrWhiteSpace(name) || value == null) {
			return;
		}
		if (this.csvDS != null) {
			this.csvDS.setProperty(name, value);
		} else {
			this.inputMap.put(name, value);
		}
	}

	/**
	 * Validates parsing options, files and column names, then maps columns to schema fields and,
	 * when createFields is set, adds the new ones to the core. Returns true on success, including
	 * a valid folder that holds no files; every failure first deletes extracted files and the
	 * local copy, then rethrows.
	 */
	public boolean validateBasicInputs(CvCoreContainer coreContainer,
			String coreName, boolean createFields) throws Exception {

		try {
			String fn;
			String[] fieldnames = null;
			Boolean hasHeader;

			// Only the first character of commentStart is used; an empty value makes charAt throw,
			// which ends validation through the outer catch.
			String commentStartString = getString("commentStart");
			if (commentStartString == null) {
				commentStartString = "#";
			}

			CSVStrategy strategy = new CSVStrategy(',', '"',
					commentStartString.charAt(0), CSVStrategy.ESCAPE_DISABLED,
					false, false, false, true,
					CSVStrategy.DEFAULT_PRINTER_NEWLINE);

			// Separators are HTML-unescaped before the length check, so "&amp;" becomes "&" and
			// passes, while "||" is rejected with 175.
			String sep = getSeparator(getString("separator"));

			if (sep != null) {
				sep = StringEscapeUtils.unescapeHtml(sep);
				if (sep.toString().length() != 1) {
					throw new CvException(175,
							"Invalid separator:'" + sep + "'");
				}
				strategy.setDelimiter(sep.toString().charAt(0));
			}
			// Encapsulator and escape are also checked for length after HTML unescaping, with
			// errors 176 and 177.
			String encapsulatorStr = getString("encapsulator");
			if (encapsulatorStr != null) {
				if (StringEscapeUtils.unescapeHtml(
						encapsulatorStr.toString()).length() != 1) {
					throw new CvException(176, "Invalid encapsulator:'"
							+ encapsulatorStr + "'");
				}
			}

			String escapeStr = getString("escape");
			if (escapeStr != null) {
				if (StringEscapeUtils.unescapeHtml(escapeStr) .length() != 1) {
					throw new CvException(177, "Invalid escape:'"
							+ escapeStr + "'");
				}
			}

			// An escape without an encapsulator turns quoting off entirely and relies on the
			// escape character alone.
			if (encapsulatorStr == null && escapeStr != null) {
				strategy.setEncapsulator(CSVStrategy.ENCAPSULATOR_DISABLED);
				strategy.setEscape(escapeStr.toString().charAt(0));
			} else {
				if (encapsulatorStr != null) {
					strategy.setEncapsulator(encapsulatorStr.toString()
							.charAt(0));
				}
				if (escapeStr != null) {
					char ch = escapeStr.toString().charAt(0);
					strategy.setEscape(ch);
					if (ch == '\\') {
						// If the escape is the standard backslash, switch to
						// non-strict
						// mode to not require escaping backslash characters.
						strategy.setUnicodeEscapeInterpretation(true);
					}
				}
			}

			// Any local copy from an earlier run is removed and forgotten before a new one may be
			// made below.
			deleteLocalFolder();
			removeValue("localFolderPath");
			String directory = getString("folder");

			Boolean isValidDirectory = false;
			// The folder is checked with the stored domain, user name and decrypted password; an
			// invalid folder stops validation with 181.
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(directory))
			{
				if (!FileOperation.IsPathValidDirectory(directory,
						getString("domain"), getString("username"),
						CvSolrCommonUtils.CVDecrypt(getString("password")))) {
					throw new CvException(181, "Folder "+ directory +" is invalid..");
				} else {
					isValidDirectory = true;
				}
			}
			
			if (isValidDirectory && isDSContext) {
				String localFolder = directory;

				// Check for local folder path or shared folder path accessible directly, then no need to copy to local.
				String OSName = System.getProperty("os.name");
				// On Windows any path that exists is read in place. Elsewhere a path beginning
				// with \\ or // is always copied, even when it exists, and other paths are read in
				// place when they exist.
				if ((OSName.contains("Windows") && new File(directory).exists())
						|| (!OSName.contains("Windows")
								&& !directory.startsWith("\\\\")
								&& !directory.startsWith("//") && new File(
								directory).exists())) {
					log.info(
							"Directory {} is a local path or able to access directly with out credential, so local copy is not required",
							directory);
				} else {
					String localpath = getNewLocalFolderPath(coreName);
					log.info(
							"Copying files from [{}] to local path [{}] ",
							directory, localpath);
					// A failed copy is only logged; localFolderPath is still stored, so file
					// gathering reads whatever reached the copy.
					if (false == FileOperation.CopyToDirectory(directory,
							localpath, getString("domain"),
							getString("username"),
							CvSolrCommonUtils.CVDecrypt(getString("password")))) {
						log.error("Failed to copy folder data {} to local path",
								directory);
					}
					localFolder = localpath;

					setValue("localFolderPath", localFolder);
				}
			}

			List<String> filePaths = this.getAllFilePaths();

			// A valid folder with no files counts as success, and stale validated paths are
			// removed so later steps do not reuse them.
			if (filePaths == null || filePaths.size() == 0) {
				removeValue("validated_file_paths");
				if (isValidDirectory) {
					log.info(
							"Valid directory [{}] is provided, no processing will be done",
							directory);
					return true;
				} else {
					throw new CvException(178,
							"No files are provided for processing..");
				}
			}

			// Split with limit -1, so "a,b," yields three names, the last one empty.
			fn = getString("fieldnames");
			fieldnames = CvSolrCommonUtils.StringNullOrWhiteSpace(fn) ? null
					: commaSplit.split(fn.toString(), -1);
			hasHeader = getBoolean("header");
			// Cleared on every run so it reflects only this run's decision.
			removeValue("assume_header");
			int skipLines = getInt("skipLines", 0);

			// The labeled block lets the loop below stop after the first readable file with break
			// lab.
			lab:
			{
				// Explicit fieldnames take precedence, and the header setting is then not
				// consulted here.
				if (fieldnames == null) {
					if (null == hasHeader) {
						// assume the file has the headers if they're not
						// specified via a parameter
						hasHeader = true;
						this.setValue("assume_header", true);
					} else if (hasHeader == false)
					// check to see if fieldnames are specified.
					{
						throw new CvException(171,
								"Must specify fieldnames=<fields>* or header=true");
					}

					// get a valid file path to retrieve column name from header
					for (String filePath : filePaths) {

						File file = new File(
								FilenameUtils.separatorsToSystem(filePath));
						// Missing, non-regular and empty files are passed over; when none
						// qualifies, fieldnames stays null and the check after the block fails
						// with 171.
						if (file.exists() && file.isFile() && file.length() > 0) {
							log.info(
									"Trying to read fieldnames from file [{}]",
									filePath);

							// Read the fieldnames from first line

							BufferedReader br = null;
							try {
								FileReader fr = new FileReader(file);
								br = new BufferedReader(fr);
								// skipLines counts raw lines read before parsing begins, not CSV
								// records.
								for (int i = 0; i < skipLines; i++) {
									br.readLine();
								}

								@SuppressWarnings("deprecation")
								CSVParser parser = new CSVParser(br, strategy);

								fieldnames = parser.getLine();

								// A byte order mark at the start of the file would otherwise be
								// taken into the first column name, which could then fail the name
								// check or be misnamed.
								if (fieldnames != null
										&& fieldnames.length > 0
										&& (fieldnames[0]
												.startsWith(UTF8_BOM) || fieldnames[0]
												.startsWith("\uFEFF"))) {
									fieldnames[0] = fieldnames[0]
											.substring(fieldnames[0].startsWith(UTF8_BOM) ? UTF8_BOM.length() : 1);
									log.info(
											"Removed BOM character for field name [{}]",
											fieldnames[0]);
								}

							} catch (Exception e) {
								String message = "Error while reading file reader "
										+ filePath;
								log.warn(message, e);
								throw new CvException(179, message);
							} finally {
								if (br != null) {
									IOUtils.closeQuietly(br);
								}
							}

							break lab;
						}
					}

				}
			}

			if (fieldnames == null || fieldnames.length == 0) {
				throw new CvException(171,
						"Expected fieldnames in CSV input");
			}
			List<String> validListFiles = new ArrayList<String>();
			StringBuilder invalidListFiles = new StringBuilder();
			int index = 0;
			// Each file's first record after skipLines must have exactly as many columns as
			// fieldnames; missing or empty files are silently left out of the validated list.
			for (String filePath : filePaths) {
				filePath = FilenameUtils.separatorsToSystem(filePath);
				File file = new File(FilenameUtils.separatorsToSystem(filePath));
				if (file.exists() && file.isFile() && file.length() > 0) {

					BufferedReader br = null;
					try {
						FileReader fr = new FileReader(file);
						br = new BufferedReader(fr);
						for (int i = 0; i < skipLines; i++) {
							br
									.readLine();
						}

						@SuppressWarnings("deprecation")
						CSVParser parser = new CSVParser(br, strategy);

						String[] numFields = parser.getLine();
						if(numFields != null && numFields.length == fieldnames.length)
						{
							validListFiles.add(filePath);
						}
						else
						{
							log.error(String.format("File Path [%s] with fieldnames [%s] doesnt matches source fieldnames [%s]. ", filePath, Arrays.toString(numFields), Arrays.toString(fieldnames)));
							// Each invalid name is prefixed with a comma, so ",a.csv,b.csv"
							// becomes "a.csv,b.csv" once the first character is dropped below.
							invalidListFiles.append(",").append(file.getName());
						}
					}
					catch (Exception e) {
						String message = "Error while reading file reader "
								+ filePath;
						log.warn(message, e);
						throw new CvException(179, message);
					} finally {
						if (br != null) {
							IOUtils.closeQuietly(br);
						}
					}
				}
			}
			
			if(invalidListFiles.length() > 0)
			{
				invalidListFiles = invalidListFiles.deleteCharAt(0);
				throw new CvException(60,"Files ["+ invalidListFiles.toString() + "] doesnt matches fieldnames " + Arrays.toString(fieldnames));
				
			}
			
			// Stored before schema checks run, so a later schema failure still leaves this
			// property set.
			this.setValue("validated_file_paths", validListFiles);

			ArrayList<String> updatedFieldNames = new ArrayList<String>();
			IndexSchema idxSch = CoreCollections.getIndexSchema(
					coreContainer, coreName);

			Map<String, String> fieldNewNameMap = this
					.getHashMap("field_new_name");
			StringBuilder invalidFields = new StringBuilder();

			Map<String, String> customToSolrFieldMap = getcustomToSolrFieldMap(idxSch);
			Map<String, String> fieldDataTypeMap = this
					.getHashMap("field_datatype");
			Map<String, CvSchemaField> fieldMap = new HashMap<String, CvSchemaField>();

			String defaultField = SchemaConfBase.getDefaultFieldTypeName(idxSch);
			// "default" matches no alias in the type map, so columns without a configured type get
			// the schema's default field type.
			String customDataType = "default";
			Set<String> fieldDup = new HashSet<String>();
			// A count of zero is what allows an existing single-valued field to be redefined as
			// multi-valued below.
			long count = DSStatusResource.getDSCount(coreName, Long
					.parseLong(String.valueOf(this.getInt("id",
							0))), coreContainer);
			List<CvSchemaField> newFields = new ArrayList<CvSchemaField>();
			for (index = 0; index < fieldnames.length; index++) {

				String fieldName = fieldnames[index];
				customDataType = "default";// reset
				boolean isCustomDataTypeExists = false;
				// Blank column names keep their position in updated_fieldnames as empty entries
				// but produce no field.
				if (fieldName.trim().length() == 0) {
					updatedFieldNames.add("");
					continue;
				}

				// Renames are looked up with the name as read from the header or fieldnames,
				// before any cleanup.
				if (fieldNewNameMap.containsKey(fieldName)) {
					fieldName = fieldNewNameMap.get(fieldName);
				}

				String originalFieldName = fieldName;
				// Cleanup fieldName
				fieldName = SchemaConfBase.replaceSpecialChar(originalFieldName);

				updatedFieldNames.add(fieldName);

				// Datatype lookup order: cleaned up fieldname, column name
				// as read, then the (renamed) fieldname before cleanup
				if (fieldDataTypeMap.containsKey(fieldName)) {
					customDataType = fieldDataTypeMap.get(fieldName);
					isCustomDataTypeExists = true;
				}
				else if (fieldDataTypeMap.containsKey(fieldnames[index])) {
					customDataType = fieldDataTypeMap.get(fieldnames[index]);
					isCustomDataTypeExists = true;
				}
				else if (fieldDataTypeMap.containsKey(originalFieldName)) {
					customDataType = fieldDataTypeMap
							.get(originalFieldName);
					isCustomDataTypeExists = true;
				} 
				
				// Invalid names are collected so that all of them are reported together in one
				// error after the loop.
				if (!SchemaConfBase.isValidFieldName(fieldName)) {
					String msg = "Column at index [%d] with name [%s] (original fieldname : %s) is not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
					msg = String.format(msg, index, fieldName, originalFieldName);
					log.info(msg);
					invalidFields.append(originalFieldName + " , ");
					continue;
				}

				// Existing static field: in DS context, without a custom
				// datatype or with a matching datatype, the field is reused
				if (idxSch.getFieldOrNull(fieldName) != null && !idxSch.isDynamicField(fieldName)
						&& (isDSContext || !isCustomDataTypeExists || idxSch.getFieldOrNull(fieldName).getType().getTypeName().equalsIgnoreCase(customDataType))) 
				{
					// The first occurrence of an existing field, or any occurrence of a
					// multi-valued one, is reused; only a repeated column naming a single-valued
					// field reaches the else branch.
					if (idxSch.getFieldOrNull(fieldName).multiValued()
							|| !fieldDup.contains(fieldName)) {
						fieldDup.add(fieldName);
						log.debug("Field name " + fieldName
								+ " already exists");

					} else {
						CvSchemaField field = null;
						// Field is not multivalued
						// if data doesnt exists, set it to multi-valued
						if (count == 0) {
							// A new multi-valued definition is queued for the repeated column; it
							// is applied only when createFields is set.
							if (!fieldMap.containsKey(fieldName)) {
								field = getSchemaField(fieldName,
										customDataType, customToSolrFieldMap,
										defaultField);
								field.setMultiValued(true);
								newFields.add(field);

							} else {
								// if already contained in previous fields, change mulivalued
								field = fieldMap.get(fieldName);
								field.setMultiValued(true);

							}
						}
						// if Data exists in schema, cant set it to
						// multivalued
						else {
							log.debug("Field name " + fieldName
									+ " cannot be set to multivalued as there is already indexed data in the core");
							// With a non-zero count the existing field is left as it is and
							// validation fails with 70.
							throw new CvException(70, 
									String.format("schema cannot be updated for field [%s] as data exists in solr core",fieldName));
						}
					}

				} else {
					// Also reached for an existing field when the configured type differs, outside
					// a data-source context; the comparison uses the raw configured type, so
					// "integer" against a schema type "int" does not match.
					CvSchemaField field = getSchemaField(fieldName,
							customDataType, customToSolrFieldMap,
							defaultField);
					newFields.add(field);
					fieldMap.put(fieldName, field);
				}
			}

			// Validate Primary key
			String pk = SchemaConfBase.replaceSpecialChar(getString("primary_key"));
			// The primary key is cleaned the same way as the columns before matching, while the
			// error reports the name as configured.
			if (!CvSolrCommonUtils.StringNullOrWhiteSpace(pk) && !updatedFieldNames.contains(pk)) {
				throw new CvException(182,String.format("Primary key [%s] does not match any column name in CSV",getString("primary_key")));
			}

			if (invalidFields.length() > 0) {
				String exception = "Fields "
						+ invalidFields.toString()
						+ "are not supported format to create field. Columnname should contain only  a-z A-Z 0-9 - _ ";
				log.warn(exception);
				throw new CvException(60, exception);
			}

			// Joined in column order, blanks included, so positions line up with the file's
			// columns.
			String updatedFieldNamesStr = StringUtils.join(updatedFieldNames,",");
			this.setValue("updated_fieldnames", updatedFieldNamesStr);
			log.info("Field names : {}", updatedFieldNamesStr);
			// The new fields are sent in one bulk call; an error code above zero becomes a
			// CvException.
			if (createFields && newFields.size() > 0) {
				SchemaFields sch = new SchemaFields(
						this.config, coreContainer, coreName);

				ErrorObj err = sch.performSchemaFieldOperBulk(newFields);
				if (err != null && err.getErrorCode() > 0) {
					throw new CvException(err.getErrorCode(),
							err.getErrorMessage());
				}
			}
			// Outside a data-source context nothing will read the extracted files later, so they
			// are removed right away.
			if (!isDSContext) {
				this.deleteExtractList();
				this.deleteLocalFolder();
			}
			return true;
		} catch (Exception e) {
			// Runs in both contexts, so a failed validation never leaves extracted files or a
			// local copy behind.
			deleteExtractList();
			deleteLocalFolder();
			throw e;
		}
	}
}
