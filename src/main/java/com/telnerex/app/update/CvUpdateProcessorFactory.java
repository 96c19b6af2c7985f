/*
 * Solr update-processor factory that loads, once per core, a CSV file of path-keyed mappings into
 * a trie and reads the lookup flag. For each request it builds a CvPopulateDataSourceProcessor
 * with those shared mappings, or returns the next processor unchanged when no relevant parameter
 * is present. Solr calls init with the solrconfig arguments, then inform with the core, and then
 * getInstance for each request, so the mappings and the flag are set before any processor is
 * built.
 */
package com.telnerex.app.update;

import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.util.TryParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.SolrCore;
import org.apache.solr.internal.csv.CSVParser;
import org.apache.solr.internal.csv.CSVStrategy;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.apache.solr.update.processor.UpdateRequestProcessorFactory;
import org.apache.solr.util.plugin.SolrCoreAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvUpdateProcessorFactory extends UpdateRequestProcessorFactory implements SolrCoreAware {
    /**
     * Path trie whose nodes are keyed by the segments of a path split on a separator. A lookup
     * returns the content of the deepest stored ancestor on the path.
     */
    public static class TrieImpl {

        public static class TrieNode {

            // child map, key is the word
            public HashMap<String, TrieNode> wordMap = new HashMap<String, TrieNode>();

            // this is the linked contents of this node
            public HashMap<String, String> content;

            public boolean hasContent;
        }

        private static Object lock = new Object();

        private TrieNode root;

        private String pathSeparator;

        /**
         * The separator is used as a regular expression by split; getMappingForFile passes it
         * through Pattern.quote, so '\' is matched literally.
         */
        public TrieImpl(String separator) {
            root = new TrieNode();
            pathSeparator = separator;
        }

        /**
         * Longest-prefix lookup. Example: after insert("/a/b", X), getContent("/a/b/c") walks a
         * (no content), then b (content X), then finds no c and returns X. getContent("/z")
         * returns null.
         */
        public HashMap<String, String> getContent(String path) {
            String[] words = path.split(pathSeparator);
            HashMap<String, String> content = null;

            TrieNode curr = root;

            for (String word : words) {
                // only applicable for leading separator
                if (word.length() == 0) continue;
                TrieNode temp = curr.wordMap.getOrDefault(word, null);
                if (temp == null) {
                    // A missing segment ends the walk, and the nearest ancestor content found so
                    // far is returned.
                    break;
                }
                if (temp.hasContent) {
                    content = temp.content;
                }
                curr = temp;
            }

            return content;
        }

        /**
         * The first mapping for a path wins; a later duplicate is logged and discarded.
         */
        public void insert(String path, HashMap<String, String> content) {
                String[] words = path.split(pathSeparator);
                TrieNode curr = root;
                for (String word : words) {
                    // only applicable for leading separator
                    if (word.length() == 0) continue;
                    curr = curr.wordMap.computeIfAbsent(word, c -> new TrieNode()); // add only if not present
                }
                if (curr.hasContent) {
                    log.warn("Duplicate mapping exists for {}", Arrays.deepToString(words));
                } else {
                    curr.content = content;
                    curr.hasContent = true;
                }
        }
    }

    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String CSV_MAPPING_FILE_PATH_PROPERTY = "solr.csvMappingFilePath";
    
    private static final char CSV_DELIMITER = ',';

    private static final char CSV_ENCAPSULATOR = '"';
	
    /**
     * Set from the "enabled" init argument; when true the processor is used for every request.
     */
    boolean forceInvoke = false;

    private TrieImpl csvMappings;
    /**
     * Defaults to true and is replaced in inform by the "solr.enablelookup" setting, which also
     * defaults to true.
     */
    boolean enableLookup = true;
    /**
     * callback from factory
     */
    @Override
    public UpdateRequestProcessor getInstance(SolrQueryRequest request, SolrQueryResponse response,
            UpdateRequestProcessor next) {
            // Returning next leaves this stage out of the chain for this request.
            if (!shouldProceed(request.getParams())) {
                return next;
            }
            return new CvPopulateDataSourceProcessor(request, response, next, this.csvMappings, this.enableLookup);
    }

    /**
     * Initialize with Solr core
     *
     * @param core
     */
    @Override
    public void inform(SolrCore core) {
        String csvFilePath = System.getProperty(CSV_MAPPING_FILE_PATH_PROPERTY);
        // Null when the file is missing, unreadable or has no data rows; that null is handed to
        // every processor.
        this.csvMappings = getMappingForFile(csvFilePath);
        this.enableLookup = CvSolrConstants.GetBoolProperty("solr.enablelookup", true);
    }

    /**
     * Processes configuration parameters from solrconfig.xml to create an instance of this factory.
     */
    @Override
    public void init(NamedList args) {
        super.init(args);
        this.forceInvoke = TryParse.bool(args.get("enabled"), false);
    }

    /**
     * should process only if any of the options are present.
     *
     * @param params
     * @return returns true if should proceed
     */
    private boolean shouldProceed(SolrParams params) {
        // Example: params {q, cv.copy.owner} give true; params {q} give false unless forceInvoke
        // is set.
        boolean retValue = this.forceInvoke;

        Iterator<String> paramNames = params.getParameterNamesIterator();

        while (paramNames.hasNext()) {
            String pname = paramNames.next();
            if (pname.startsWith("cv.copy.") || pname.equals("fm.ds")
                    || pname.equals("cv.strip.time")
                    || pname.equals("tokenizePath")
                    || pname.equals("lookupparams")
                    || this.forceInvoke) {
                retValue = true;
                break;
            }
        }

        return retValue;
    }
	
	private static TrieImpl getMappingForFile(String csvFilePath) {
        CSVStrategy strategy = new CSVStrategy(CSV_DELIMITER, CSV_ENCAPSULATOR,
            CSVStrategy.COMMENTS_DISABLED,
            CSVStrategy.ESCAPE_DISABLED,
            true,
            true,
            false,
            true,
            CSVStrategy.DEFAULT_PRINTER_NEWLINE);
        CSVParser parser = null;
        TrieImpl tImpl = null;

        try (
            BufferedReader reader = new BufferedReader(new FileReader(new File(csvFilePath)));
        ){
            parser = new CSVParser(reader, strategy);
            // read the header names
            String[] headers = parser.getLine();
            String[] vals = null;
            String mappingKey = null;
            HashMap<String, String> mappingValues = null;
            // read the lines in a loop
            while ((vals = parser.getLine()) != null) {
                mappingKey = vals[0];
                if (tImpl == null) {
                    // The first data row's key must start with '/' or '\', and that character
                    // becomes the separator for every row in the file.
                    char pathStartsWith = mappingKey.charAt(0);
                    if (pathStartsWith != '/' && pathStartsWith != '\\') {
                        log.error("Error in the provided CSV mapping. Invalid path {} in the provided CSV {}",
                            mappingKey, csvFilePath);
                    } else {
                        tImpl = new TrieImpl(Pattern.quote(String.valueOf(pathStartsWith)));
                    }
                }
                mappingValues = new HashMap<String, String>();
                // Columns pair up by position, up to the shorter of row and header. Example:
                // headers "path,owner" and row "/x/y,bob" store {path=/x/y, owner=bob} under /x/y.
                for (int i=0; i < vals.length && i < headers.length; ++i) {
                    mappingValues.put(headers[i], vals[i]);
                }
                tImpl.insert(mappingKey, mappingValues);
            }
        } catch (FileNotFoundException ex) {
            log.error("Could not find file " + csvFilePath);
        } catch (Exception e) {
            log.error("Error processing csv file "+csvFilePath+", error:"+e.getMessage());
        }

        return tImpl;
	}
}
