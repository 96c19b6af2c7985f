/*
 * Handles crawl, job, scheduling, search and data-source requests. It reads the "type" parameter,
 * maps it to a RequestType, decodes the JSON "object" parameter into a map and passes that map to
 * one manager. Most managers come from the injector, while search uses a new CvSearch. The
 * manager's result is serialized to JSON and printed to the response writer, which is then closed.
 * An unrecognized type or any exception produces a plain message or error text instead of JSON.
 */
package com.telnerex.app.delegator;

import com.telnerex.app.business.api.DSPostRequestManager;
import com.telnerex.app.business.api.DataSourceHistoryManager;
import com.telnerex.app.business.api.DataSourceJobManager;
import com.telnerex.app.business.api.DataSourceResourceManager;
import com.telnerex.app.business.api.DataSourceSchedulerManager;
import com.telnerex.app.business.api.JDBCDriverManager;
import com.telnerex.app.business.search.CvSearch;
import com.telnerex.app.enumconsts.RequestType;
import com.telnerex.common.util.CvSolrCommonUtils.JsonHelper;
import com.telnerex.common.util.StackTraceUtil;
import com.google.inject.Injector;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlDelegator extends BaseDelegator
{

    private final static Logger log = LoggerFactory.getLogger(CrawlDelegator.class);

    /**
     * The returned value is always null here, because obj is never assigned. The real output
     * travels only through the response writer.
     */
    @Override
    public Object GetResponse(HttpServletRequest request,
            HttpServletResponse response, Injector injector)
    {

        Object obj = null;
        // outputString starts empty, so a known type that matches none of the branches below still
        // prints an empty line.
        String outputString = "";
        PrintWriter out = null;
        try
        {
            // The writer is obtained before any parsing, so exceptions raised later can still be
            // reported through it. If getWriter itself throws, out stays null and nothing is
            // written.
            out = response.getWriter();
            String requesttype = request.getParameter("type");

            RequestType reqType = RequestType.GetEnum(requesttype);
            // When GetEnum yields UNKNOWN, the raw input is echoed back in a plain-text message
            // instead of being dispatched.
            if (reqType.equals(RequestType.UNKNOWN))
            {
                response.setContentType("text/plain");
                // The nosniff header tells browsers not to guess a different content type for the
                // echoed input.
                response.setHeader("X-Content-Type-Options", "nosniff");
                outputString = "Invalid request, input " + requesttype;
                log.info(outputString);
            } else
            {
                // Two type values share this branch: JDBCCONN and MANAGEDS both go to
                // ManageDataSource. A new RequestType needs its own branch here, or it falls
                // through with empty output.
                if (RequestType.JDBCCONN.equals(reqType)
                        || RequestType.MANAGEDS.equals(reqType))
                {
                    // Every branch reads the JSON payload from "object" and decodes it the same
                    // way before choosing a manager. The manager receives only the map, never the
                    // request type.
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceResourceManager resMgr = injector
                            .getInstance(DataSourceResourceManager.class);
                    Object resp = resMgr.ManageDataSource(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.STARTJDBC.equals(reqType)
                        || RequestType.STARTJOB.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceJobManager jobMgr = injector
                            .getInstance(DataSourceJobManager.class);
                    // STARTJDBC and STARTJOB reach the same start call. Because the type is not
                    // passed on, the manager sees no difference between them except what the map
                    // contains.
                    Object resp = jobMgr.start(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.STOPJDBC.equals(reqType)
                        || RequestType.STOPJOB.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceJobManager jobMgr = injector
                            .getInstance(DataSourceJobManager.class);
                    // The stop branch mirrors the start branch: STOPJDBC and STOPJOB both call
                    // stop with the decoded map.
                    Object resp = jobMgr.stop(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.GETSTATUS.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceJobManager jobMgr = injector
                            .getInstance(DataSourceJobManager.class);
                    // Status lookups also go through DataSourceJobManager, so start, stop and
                    // status share one manager type.
                    Object resp = jobMgr.GetStatus(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.GETJDBCDRIVERS.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    JDBCDriverManager jdbcMgr = injector
                            .getInstance(JDBCDriverManager.class);
                    // The driver list is retrieved from JDBCDriverManager using the same decoded
                    // map.
                    Object resp = jdbcMgr.retrieveJdbcDriver(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.GETDATASOURCE.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceResourceManager resMgr = injector
                            .getInstance(DataSourceResourceManager.class);
                    Object resp = resMgr.GetDataSource(map);
                    // A null result is written as an empty line instead of going to the JSON
                    // serializer. GETSCHEDULE, SCHEDULE and POST follow the same pattern, while
                    // the remaining branches serialize whatever they receive.
                    if (resp == null)
                    {
                        outputString = "";
                    } else
                    {
                        outputString = JsonHelper.getJsonString(resp);
                    }
                } else if (RequestType.GETDATASOURCEHISTORY.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceHistoryManager resMgr = injector
                            .getInstance(DataSourceHistoryManager.class);
                    // History lookups use DataSourceHistoryManager, even though the local name
                    // matches the resource manager variables.
                    Object resp = resMgr.get(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.GETSCHEDULE.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceSchedulerManager schMgr = injector
                            .getInstance(DataSourceSchedulerManager.class);
                    Object resp = schMgr.getSchedule(map);
                    if (resp == null)
                    {
                        outputString = "";
                    } else
                    {
                        outputString = JsonHelper.getJsonString(resp);
                    }
                } else if (RequestType.SCHEDULE.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DataSourceSchedulerManager schMgr = injector
                            .getInstance(DataSourceSchedulerManager.class);
                    // SCHEDULE calls update, while GETSCHEDULE above calls getSchedule. Both use
                    // the same scheduler manager and both write an empty line on a null result.
                    Object resp = schMgr.update(map);
                    if (resp == null)
                    {
                        outputString = "";
                    } else
                    {
                        outputString = JsonHelper.getJsonString(resp);
                    }
                } else if (RequestType.SEARCH.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    // Unlike the other branches, the search helper is created with new instead of
                    // being taken from the injector. Guice therefore performs no injection on it.
                    CvSearch search = new CvSearch();
                    Object resp = search.PerformSearch(map);
                    outputString = JsonHelper.getJsonString(resp);
                } else if (RequestType.POST.equals(reqType))
                {
                    String jsonObj = request.getParameter("object");
                    Map<String, Object> map = JsonHelper
                            .getMapStringObject(jsonObj);
                    DSPostRequestManager mgr = injector
                            .getInstance(DSPostRequestManager.class);
                    Object resp = mgr.post(map);
                    if (resp == null)
                    {
                        outputString = "";
                    } else
                    {
                        outputString = JsonHelper.getJsonString(resp);
                    }
                }
                // Logged only on the known-type path; the UNKNOWN message has already been logged
                // at info level above.
                log.debug("Response : {}", outputString);
            }

        } catch (Exception e)
        {
            // Any exception from decoding or from a manager call replaces the output with the
            // error message text, so the client receives that text instead of JSON. The brief log
            // detail is passed 15 here, while SettingDelegator passes 8.
            outputString = StackTraceUtil.getErrorMessage(e);
            log.warn(StackTraceUtil.getBriefErrorDetail(e, 15));
        }

        // The single write happens here, after both the normal path and the error path.
        // outputString is printed followed by a line separator, and closing the writer ends the
        // body.
        if (out != null)
        {
            out.println(outputString);
            out.close();
        }
        return obj;
    }
}
