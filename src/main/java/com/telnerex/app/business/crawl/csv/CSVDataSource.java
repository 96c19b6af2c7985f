/*
 * Holds a CSV datasource's settings as named properties of the base DataSource. Key constants
 * cover loader options, file paths, primary keys and the operation names used with the CSV client.
 * Helpers read those properties back as lists or strings, build the job key from the id and
 * display name, and open validated file paths as content streams for loading.
 */
package com.telnerex.app.business.crawl.csv;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.solr.datasource.SchemaConfBase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jcifs.Config;

import org.apache.commons.io.FilenameUtils;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ContentStreamBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSVDataSource extends DataSource {
  private static final long serialVersionUID = 1L;
  private static transient Logger log = LoggerFactory.getLogger(CSVDataSource.class);

  // CSV Update Processor fields
  public final static String SEPARATOR = "separator";
  public final static String HEADER = "header";
  public final static String ASSUME_HEADER = "assume_header";
  public final static String FIELD_NAMES = "fieldnames";
  public final static String SKIP = "skip";
  public final static String SKIP_LINES = "skipLines";
  public final static String ENCAPSULATOR = "encapsulator";
  public final static String ESCAPE = "escape";
  public final static String COMMENT = "commentStart";
  public final static String STOP_CRAWL = "stop_on_exception";
  public final static String LITERAL = "literal";
  public final static String TRIM = "trim";
  public final static String SPLIT_FIELD = "split";
  public final static String FIELD_DATATYPE_MAP = "field_datatype";
  public final static String FIELD_NEW_NAME = "field_new_name";
  public final static String UPDATED_FIELD_NAMES = "updated_fieldnames";
  public final static String ALWAYS_INCREMENTAL = "always_incremental";

  public final static String PRIMARY_KEY = "primary_key";
  public final static String INTERNAL_PRIMARY_KEY = "internal_primary_key";
  
  public final static String VALIDATED_FILE_PATHS = "validated_file_paths";
  public final static String FILE_PATHS = "filePaths";
  public final static String ZIP_PATH = "zipPaths";

  public final static String FOLDER_PATH = "folder";
  public final static String EXTENSIONS = "extensions";

  public final static String DELETE_EXTRACT_FILES = "delete_extract_files";
  public final static String LOCAL_FOLDER_PATH = "localFolderPath";

  public final static String OPERATION_TYPE_STOP = "stop";
  public final static String OPERATION_TYPE_START = "start";
  public final static String OPERATION_TYPE_STATUS = "status";
  public final static String OPERATION_TYPE_CLEANUP = "remove.token";

  public final static String UPDATE_HANDLER = "/update";
  public final static String CV_UPDATE_HANDLER = "/cvcsvupdate";
  public final static String ERROR_DETAILS = "error.map";

  static {
    // Sets a jcifs client property once, when the class loads; jcifs Config is process-wide, so
    // the setting applies to all jcifs use in the JVM.
    Config.setProperty("smb.client.disablePlainTextPasswords", "false");
  }

  CSVDataSource() {}
  
  public CSVDataSource(String crawlerType, String collection) {
    super(DataSource.Type.csv.toString(), crawlerType, collection);
    // The push counter starts at 1, and the controller's Task raises it after each successful
    // start.
    setProperty("sea_push_counter", 1);
  }



  /**
   * Returns null, not an empty list, when there are no validated paths. Paths whose file does not
   * exist are logged and skipped, so three paths with one missing file give two streams.
   */
  public ArrayList<ContentStream> fetchContentStream() {
    ArrayList<ContentStream> streams = null;
    List<String> paths = getValidatedFilePaths();
    if ((paths != null) && (paths.size() > 0)) {
      streams = new ArrayList<ContentStream>(paths.size());
      for (String path : paths) {
        File file = new File(FilenameUtils.separatorsToSystem(path));
        if (file.exists()) {
          streams.add(new ContentStreamBase.FileStream(file));
        } else {
          log.info("Path {} doesnt exists", path);
        }
      }
    }
    return streams;
  }

  /**
   *
   * @Description: Returns crawl id, which is the job name key
   *
   */
  public String getCrawlID() {
    return getJobNameKey();
  }

  public List<String> getFilePaths() {
    return getList(getProperty(FILE_PATHS));
  }

  public String getInternalPrimaryKey() {
    return (String) getProperty(INTERNAL_PRIMARY_KEY);
  }

  /**
   *
   * @Description: Returns job name key built from the datasource id and display name.
   *
   */
  @Override
  public String getJobNameKey() {
    // Only spaces in the name are replaced. Example: id 42 and name "Sales Data" give
    // "csv_42_Sales-Data", and a blank name gives "csv_42_".
    String dsId = getId().toString();
    String dsName = getDisplayName();
    if (CvSolrCommonUtils.StringNullOrWhiteSpace(dsName)) {
      dsName = "";
    } else {
      dsName = dsName.replace(' ', '-');
    }
    return String.format("csv_%s_%s", dsId, dsName);
  }

  /**
   * Null gives a new empty list and a String gives a one-element list. A List is returned as the
   * same object, with its element types unchecked, and any other type gives null.
   */
  public List<String> getList(Object o) {
    List<String> args = null;
    if (o == null) {
      return new ArrayList<String>();
    }
    if (o instanceof String) {
      args = new ArrayList<String>();
      args.add((String) o);
    } else if (o instanceof List) {
      args = (List<String>) o;
    }
    return args;
  }

  public String getPrimaryKey() {
    String pk = (String) getProperty(PRIMARY_KEY);
    return SchemaConfBase.replaceSpecialChar(pk);
  }
  
  public String getTaskName() {
    return getJobNameKey();
  }
  
  /**
   * Falls back to the original field names when no updated names are stored or they are blank.
   */
  public String getUpdatedFieldNames() {
    String fieldNames = getString(UPDATED_FIELD_NAMES);
    if (CvSolrCommonUtils.StringNullOrWhiteSpace(fieldNames)) {
      fieldNames = getString(FIELD_NAMES);
    }
    return fieldNames;
  } 

  public List<String> getValidatedFilePaths() {
    return getList(getProperty(VALIDATED_FILE_PATHS));
  }

  public void setFilePaths(List<String> paths) {
    setProperty(FILE_PATHS, paths);
  }


  public void setPrimaryKey(String primaryKey) {
    // A null key is ignored, so the previous primary key stays.
    if (primaryKey != null) {
      setProperty(PRIMARY_KEY, primaryKey);
    }
  }

}
