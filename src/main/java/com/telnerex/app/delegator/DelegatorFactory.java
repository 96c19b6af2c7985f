/*
 * Chooses a delegator from the request's "type" parameter. Crawl types get a new CrawlDelegator
 * and setting types get a new SettingDelegator built with the config. Any other type gets an
 * "Invalid request" message written and the writer closed directly.
 */
package com.telnerex.app.delegator;

import com.telnerex.app.enumconsts.RequestType;
import com.telnerex.config.CvConfig;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelegatorFactory
{

    private final static Logger log = LoggerFactory
            .getLogger(DelegatorFactory.class);

    /**
     * Returns null in two cases: when the type matches neither group, after the message has been
     * written and the writer closed, and when an exception is caught and logged. A null result
     * therefore means there is no delegator to call.
     */
    public static BaseDelegator getDelegatorInstance(CvConfig config,
            HttpServletRequest request, HttpServletResponse response)
    {
        BaseDelegator deleg = null;
        String function = "GetDelegatorInstance()";
        try
        {
            String requesttype = request.getParameter("type");

            RequestType reqType = RequestType.GetEnum(requesttype);
            // The crawl group is checked first, so a type that reports both groups is sent to
            // CrawlDelegator.
            if (reqType.isCrawlingDelegatorType())
            {
                deleg = new CrawlDelegator();
            } else if (reqType.isSettingDelegatorType())
            {
                deleg = new SettingDelegator(config);
            } else
            {
                log.info("Invalid request, input " + requesttype);
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.println("Invalid request. !!!");
                out.close();
            }
        } catch (Exception e)
        {
            log.error(function, e);
        }
        return deleg;
    }

}
