/*
 * Swaps the XML loaders of Solr's UpdateRequestHandler for QueryXmlLoader, while other content
 * types keep the stock loaders. The loader parses the body into DOM, requires an add root and
 * handles each doc child in turn, summing the documents sent into "updated" on the response. Per
 * doc, field elements fold into an ordered name-to-value map, the query resolves to unique keys on
 * the request's searcher, and each key gets one AddUpdateCommand carrying its own copy of that
 * map.
 */
package org.apache.solr.handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.params.UpdateParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.handler.loader.ContentStreamLoader;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.search.DocIterator;
import org.apache.solr.search.DocSet;
import org.apache.solr.search.QParser;
import org.apache.solr.search.SolrIndexSearcher;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handler /atomic: atomic updates of every document a query matches. It takes XML
 * <pre>
 * &lt;add&gt;&lt;doc&gt;&lt;query&gt;contentid:X&lt;/query&gt;
 *   &lt;field name="f" update="set"&gt;v&lt;/field&gt;&lt;field name="g" update="set" null="true"/&gt;
 * &lt;/doc&gt;&lt;/add&gt;
 * </pre>
 * For each document matching the query when the request starts, a document holding its unique key
 * and the fields as atomic operations ({update: value}; null="true" or the text null gives a null
 * value, which removes the field) goes down the update chain. A doc without query is added as it
 * is (fields with update as atomic operations). The attribute increaseTick of query is accepted
 * and not used. JSON, CSV and javabin bodies are handled as by /update; commit and softCommit are
 * parameters.
 */
public class CvAtomicUpdateRequestHandler extends UpdateRequestHandler {

    @Override
    protected Map<String, ContentStreamLoader> createDefaultLoaders(@SuppressWarnings({"rawtypes"}) NamedList args) {
        // Copying the parent's map lets the two XML types be remapped while every other registered
        // content type keeps the loader UpdateRequestHandler built.
        Map<String, ContentStreamLoader> registry = new HashMap<>(super.createDefaultLoaders(args));
        ContentStreamLoader loader = new QueryXmlLoader();
        registry.put("application/xml", loader);
        registry.put("text/xml", loader);
        return registry;
    }

    @Override
    public String getDescription() {
        return "Atomic updates of the documents matching a query (XML), other formats as /update";
    }

    static class QueryXmlLoader extends ContentStreamLoader {

        @Override
        public void load(SolrQueryRequest req, SolrQueryResponse rsp, ContentStream stream,
                UpdateRequestProcessor processor) throws Exception {
            Element root;
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // A body with a DOCTYPE makes the parser throw a SAXException, which the catch below
            // reports as 400 Bad Request like any malformed XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            try (InputStream in = stream.getStream()) {
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } catch (org.xml.sax.SAXException e) {
                throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Invalid XML: " + e.getMessage(), e);
            }
            // Only the root tag is checked; any other root is rejected before a single document is
            // sent.
            if (!"add".equals(root.getTagName())) {
                throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                        "Expected <add>, got <" + root.getTagName() + ">");
            }
            // Total over all doc elements, e.g. one doc whose query matches 3 documents plus one
            // doc without query gives updated = 4.
            long updated = 0;
            for (Element doc : children(root, "doc")) {
                updated += update(req, doc, processor);
            }
            rsp.add("updated", updated);
        }

        /** Sends the updates of one doc element; returns the number of documents sent. */
        private static long update(SolrQueryRequest req, Element docElement, UpdateRequestProcessor processor)
                throws Exception {
            // With several query elements in one doc, the last one wins.
            String query = null;
            Map<String, Object> fields = new LinkedHashMap<>();
            // Any child other than query or field aborts the request with 400, even though earlier
            // docs were already passed to the processor.
            for (Element child : children(docElement, null)) {
                if ("query".equals(child.getTagName())) {
                    query = child.getTextContent();
                } else if ("field".equals(child.getTagName())) {
                    addField(fields, child);
                } else {
                    throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                            "Unsupported element <" + child.getTagName() + "> in <doc>");
                }
            }
            // Without a query the fields form one document, so the count is 1 even when the doc
            // has no fields.
            if (query == null) {
                SolrInputDocument doc = new SolrInputDocument();
                fields.forEach(doc::setField);
                processor.processAdd(command(req, doc));
                return 1;
            }
            SchemaField uniqueKey = req.getSchema().getUniqueKeyField();
            SolrIndexSearcher searcher = req.getSearcher();
            // getDocSet returns every match with no row limit or scoring; the trimmed text is
            // parsed through QParser with the request's parameters.
            DocSet matches = searcher.getDocSet(QParser.getParser(query.trim(), req).getQuery());
            // All keys are gathered before the first add, so updates never interleave with
            // iterating the DocSet.
            List<String> keys = new ArrayList<>(matches.size());
            for (DocIterator it = matches.iterator(); it.hasNext();) {
                // Only the unique key is loaded from stored fields; a match without a stored key
                // is skipped and not counted.
                Document stored = searcher.doc(it.nextDoc(), Collections.singleton(uniqueKey.getName()));
                IndexableField key = stored.getField(uniqueKey.getName());
                if (key != null) {
                    keys.add(uniqueKey.getType().toExternal(key));
                }
            }
            for (String key : keys) {
                SolrInputDocument doc = new SolrInputDocument();
                // The key goes in first, then the copied fields in XML order; a field element
                // named like the unique key would replace it through setField.
                doc.setField(uniqueKey.getName(), key);
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    doc.setField(field.getKey(), copy(field.getValue()));
                }
                processor.processAdd(command(req, doc));
            }
            return keys.size();
        }

        /** A field without update is a plain value; with update it becomes {update: value(s)}. */
        @SuppressWarnings("unchecked")
        private static void addField(Map<String, Object> fields, Element field) {
            // getAttribute returns an empty string for a missing attribute, so the isEmpty tests
            // below mean absent.
            String name = field.getAttribute("name");
            if (name.isEmpty()) {
                throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "<field> without name");
            }
            String op = field.getAttribute("update");
            // null="true" wins over any text; the literal text null becomes null only with an
            // update operation, so a plain field keeps the string "null".
            String value = "true".equals(field.getAttribute("null")) ? null : field.getTextContent();
            if (!op.isEmpty() && "null".equals(value)) {
                value = null;
            }
            Object current = fields.get(name);
            if (op.isEmpty()) {
                // Repeated plain fields accumulate: a then b under the same name give [a, b].
                fields.put(name, current == null ? value : join(current, value));
                return;
            }
            // Each operation keeps its values in XML order, e.g. update="add" with x then y gives
            // {add: [x, y]}; a plain value stored earlier under the name is replaced by this map.
            Map<String, Object> ops = current instanceof Map ? (Map<String, Object>) current : new LinkedHashMap<>();
            ops.put(op, ops.containsKey(op) ? join(ops.get(op), value) : value);
            fields.put(name, ops);
        }

        @SuppressWarnings("unchecked")
        private static Object join(Object current, Object value) {
            // Always builds a fresh list, so a stored list is never changed in place: join("a",
            // "b") gives [a, b], join([a, b], "c") gives [a, b, c].
            List<Object> values = new ArrayList<>();
            if (current instanceof List) {
                values.addAll((List<Object>) current);
            } else {
                values.add(current);
            }
            values.add(value);
            return values;
        }

        /** Each document gets its own operation map, since the chain may change it. */
        @SuppressWarnings("unchecked")
        private static Object copy(Object value) {
            // Lists inside the operation map are copied too, so no two documents share a list.
            if (value instanceof Map) {
                Map<String, Object> copy = new LinkedHashMap<>();
                ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, v instanceof List ? new ArrayList<>((List<Object>) v) : v));
                return copy;
            }
            return value instanceof List ? new ArrayList<>((List<Object>) value) : value;
        }

        private static AddUpdateCommand command(SolrQueryRequest req, SolrInputDocument doc) {
            SolrParams params = req.getParams();
            AddUpdateCommand cmd = new AddUpdateCommand(req);
            cmd.solrDoc = doc;
            // Read per command; absent overwrite means true, and absent commitWithin gives -1,
            // which leaves it unset.
            cmd.overwrite = params.getBool(UpdateParams.OVERWRITE, true);
            cmd.commitWithin = params.getInt(UpdateParams.COMMIT_WITHIN, -1);
            return cmd;
        }

        /** Child elements, all or those with the tag. */
        private static List<Element> children(Element parent, String tag) {
            List<Element> result = new ArrayList<>();
            // Direct children only, in document order; text and comment nodes are skipped, and a
            // null tag accepts every element.
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                    result.add((Element) n);
                }
            }
            return result;
        }
    }
}
