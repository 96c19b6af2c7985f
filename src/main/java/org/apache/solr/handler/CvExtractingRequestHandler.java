package org.apache.solr.handler;

import com.telnerex.app.update.CvContentExtractorConstants;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.params.UpdateParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.handler.loader.ContentStreamLoader;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;

/**
 * Handler /update/cvextract: each content stream is one file. Its document holds the request's
 * literal.&lt;field&gt; values (all values of each); the file is saved to a temporary file whose path
 * goes into the response value CARequestFile (isTempFile true) while the document runs down the
 * update chain (update.chain, cv-update-chain in the template), where CvContentAnalyzerProcessor
 * sends it to the content extractor and deletes it. isPing=true only answers 200.
 */
public class CvExtractingRequestHandler extends ContentStreamHandlerBase {

    public static final String LITERAL_PREFIX = "literal.";

    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        if (req.getParams().getBool("isPing", false)) {
            rsp.add("status", "OK");
            return;
        }
        super.handleRequestBody(req, rsp);
    }

    @Override
    protected ContentStreamLoader newLoader(SolrQueryRequest req, UpdateRequestProcessor processor) {
        return new FileLoader();
    }

    @Override
    public String getDescription() {
        return "Adds one document per file from literal.* parameters, the file going to the content extractor";
    }

    static class FileLoader extends ContentStreamLoader {

        @Override
        public void load(SolrQueryRequest req, SolrQueryResponse rsp, ContentStream stream,
                UpdateRequestProcessor processor) throws Exception {
            SolrParams params = req.getParams();
            SolrInputDocument doc = new SolrInputDocument();
            for (Iterator<String> it = params.getParameterNamesIterator(); it.hasNext();) {
                String name = it.next();
                if (name.startsWith(LITERAL_PREFIX) && name.length() > LITERAL_PREFIX.length()) {
                    for (String value : params.getParams(name)) {
                        doc.addField(name.substring(LITERAL_PREFIX.length()), value);
                    }
                }
            }
            File file = File.createTempFile("cvextract", ".tmp");
            try {
                try (InputStream in = stream.getStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                rsp.add(CvContentExtractorConstants.CA_REQUESTED_FILE, file.getAbsolutePath());
                rsp.add(CvContentExtractorConstants.IS_TEMP_FILE, Boolean.TRUE);
                AddUpdateCommand cmd = new AddUpdateCommand(req);
                cmd.solrDoc = doc;
                cmd.overwrite = params.getBool(UpdateParams.OVERWRITE, true);
                cmd.commitWithin = params.getInt(UpdateParams.COMMIT_WITHIN, -1);
                processor.processAdd(cmd);
            } finally {
                rsp.getValues().remove(CvContentExtractorConstants.CA_REQUESTED_FILE);
                rsp.getValues().remove(CvContentExtractorConstants.IS_TEMP_FILE);
                // Left when no processor took the file (no extraction for this document).
                Files.deleteIfExists(file.toPath());
            }
        }
    }
}
