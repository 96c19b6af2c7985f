/*
 * Serves stored run history for data sources. get turns a request map into a numeric data source
 * id and a result size, resolves the data source through the collection manager, and reads its
 * history from the injected history store. The static getHistory helper is shared by get and the
 * public overload, and replaces a null list from the store with an empty one; getHistoryByJobId
 * does the same with an empty map. Failures in get come back as an ErrorObj rather than a thrown
 * exception, which is why its return type is Object.
 */
package com.telnerex.app.business.api;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.history.DataSourceHistory;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.common.util.TryParse;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceHistoryManager {

    private static transient Logger log = LoggerFactory.getLogger(DataSourceHistoryManager.class);
    private CollectionManager collectionManager;
    private DataSourceHistory dsHistory;

    /**
     * Looks history up by the data source's id rendered as a string, passing count through to the
     * store unchanged; a null result becomes a new empty list, so callers need no null check.
     */
    static List<Map<String, Object>> getHistory(DataSource ds, DataSourceHistory dsHistory, int count) {
        String id   = ds.getId().toString();
        List<Map<String, Object>> history   = dsHistory.getHistory(id, count);
       if(history == null) {
            return new ArrayList<Map<String, Object>>(0);
        } else {
            return history;
        }
    }

    @Inject
    public DataSourceHistoryManager(CollectionManager cm,
                                    DataSourceHistory dsHistory) {
        this.collectionManager  = cm;
        this.dsHistory  = dsHistory;
    }

    public Object get(Map<String, Object> inputCollection) {

        ErrorObj obj = null;
        try {
            if (inputCollection == null || inputCollection.isEmpty()) {
                String message  = "Input request core name is empty";
                obj = new ErrorObj(4, message);
                log.warn(message);
                return obj;
            }

            String datasourceId = (String)inputCollection.get("id");
            DataSource ds = null;

            // -1 is both the fallback handed to the parser and the marker for "no usable id"
            // tested below.
            Long idval = TryParse.longvalue(datasourceId, Long.valueOf(-1L));
            // Defaults to 15 history entries; a "size" of "5" gives count 5, and 15 is also the
            // fallback handed to the parser.
            int count = 15;
            if(inputCollection.containsKey("size")){
                String sizeStr = (String)inputCollection.get("size");
                count = TryParse.integer(sizeStr, 15);
            }
            if (idval != -1) {
                ds = this.collectionManager.getDataSource(idval);
                if (ds != null) {
                    return getHistory(ds, dsHistory, count);
                }
            }
            // Reached both when the id gives -1 and when no data source has that id; the message
            // shows the parsed value, so a missing id reports -1.
            String message  = " Datasource id is not provided or doesnt exists. Value : " + idval;
            obj = new ErrorObj(47, message);
            log.warn(message);
            return obj;
        } catch (Exception ex) {
            obj = new ErrorObj(1, StackTraceUtil.getErrorMessage(ex));
            log.warn("start", ex);
        }
        return obj;
    }

    public List<Map<String, Object>> getHistory(DataSource ds,int count){
        return getHistory(ds,dsHistory,count);
    }

    public Map<String, Object> getHistoryByJobId(String jobId){
        Map<String, Object> history = dsHistory.getHistoryByJobId(jobId);
        if(history == null) {
            return new HashMap<>();
        } else {
            return history;
        }
    }
    /**
     * Unlike the other lookups, no empty fallback replaces a null result here; the store's answer
     * is returned as is.
     */
    public List<Map<String,Object>> getHistoryByJobIdAndType(String jobId,String jobType){
        return dsHistory.getHistoryByJobIdAndType(jobId,jobType);
    }


}
