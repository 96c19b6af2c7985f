/*
 * Solr update processor that checks each added document's FileExtension against an extension white
 * list and replaces CAState with "2" when the extension is not on it. The white list comes from
 * the request parameter when present. Otherwise it is a shared default built once from the
 * matching system property or a built-in list. Every document is passed to the next processor,
 * whether it was changed or not.
 */
package com.telnerex.app.update;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks documents whose file extension is not in the white list as metadata only.
 */
class CvContentAnalyzerPrecheckProcessor extends UpdateRequestProcessor {
    private static final Logger log = LoggerFactory.getLogger(CvContentAnalyzerPrecheckProcessor.class);

    private static TreeSet<String> defFilterList = null;
    static {
        String defList = "bmp,csv,doc,docx,dot,eml,htm,html,jpeg,jpg,log,msg,odg,odp,ods,odt," +
                "pages,pdf,png,ppt,pptx,rtf,txt,xls,xlsx,xml,ini,py,vb,cpp,h,log";
        // Splitting on \W+ treats any run of non-word characters as a separator, so "pdf,
        // docx;txt" yields pdf, docx and txt; the TreeSet drops duplicates such as the repeated
        // log.
        defFilterList = new TreeSet<>(Arrays.asList(System.getProperty("solr.handler.CvExtractingRequestHandler.filterlist", defList).split("\\W+")));
    }

    private TreeSet<String> filterList = null;


    /**
     * Current SolrQueryRequest
     */
    private SolrQueryRequest paramSolrQueryRequest = null;

    /**
     * Constructor
     *
     * @param request  Handler request
     * @param response Handler response
     * @param next Executed next processor
     */
    public CvContentAnalyzerPrecheckProcessor(SolrQueryRequest request, SolrQueryResponse response, UpdateRequestProcessor next) {
        super(next);
        paramSolrQueryRequest = request;

        // Extension white list from the request, otherwise the default one
        String whiteList = paramSolrQueryRequest.getParams().get("solr.handler.CvExtractingRequestHandler.filterlist");
        if ( null != whiteList )
        {
            // Request values are lowercased before splitting, with the same \W+ separator as the
            // default list.
            this.filterList = new TreeSet<>(
                    Arrays.asList(whiteList.toLowerCase().split("\\W+")));
        }
        else
        {
            this.filterList = defFilterList;
        }
    }

    /**
     * Process document
     *
     * @param cmd Add command
     * @throws IOException
     */
    @Override
    public void processAdd(AddUpdateCommand cmd) throws IOException {

        try {
            SolrInputDocument doc = cmd.getSolrInputDocument();

            Object obj = doc.getFieldValue("contentid");

            String contentid = "";
            if (obj != null)
                contentid = obj.toString();

            obj = doc.getFieldValue("FileExtension");
            // A document with no FileExtension field is left unchanged, and the finally block
            // still forwards it.
            if (obj == null) {
                if (log.isDebugEnabled())
                    log.debug("do not get ext name for doc " + contentid);
                return;
            }
            String extName = "";
            // For a map value, the extension is the value of the last entry iterated, taken
            // without lowercasing; otherwise the value's text is lowercased.
            if (obj instanceof Map<?, ?> ) {
                @SuppressWarnings("unchecked")
                Map<String, String> om = (Map<String, String>) obj;
                Iterator<?> it = om.entrySet().iterator();
                while (it.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<String, String> en = (Map.Entry<String, String>) it.next();
                    extName =  en.getValue().toString();
                }
            }
            else {
                extName =  obj.toString().toLowerCase();
            }
            if (filterList.contains(extName))
                return;

            log.trace("find doc {} ext name {} not in white list", contentid, extName);
            // Removing first leaves CAState with the single value "2" instead of adding a second
            // value.
            doc.remove("CAState");
            doc.addField("CAState", "2");
        }
        finally
        {
            // Runs on every path, including the early returns and any exception, so the document
            // reaches the next processor each time.
            super.processAdd(cmd);
        }
    }
}
