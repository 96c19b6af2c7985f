package com.telnerex.solr.response.transform;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.transform.DocTransformer;
import org.apache.solr.response.transform.TransformerFactory;
import org.apache.solr.schema.DateValueFieldType;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;

/**
 * The document transformer [formatdt clientTimezone="…" clientDateTime="…"] that the CSV export
 * adds to its field list: every date value of a returned document is written as text in the
 * client's time zone and pattern.
 * <p>
 * clientTimezone is a zone id or offset (Z, +05:30, Europe/Berlin; default Z). clientDateTime is
 * a pattern in W3C date-time notation: YYYY, YY, MM, DD, hh (00-23), mm, ss, s (milliseconds) and
 * TZD (Z or +hh:mm); any other text is copied as it is. Default YYYY-MM-DDThh:mm:ss.sTZD.
 */
public class CvFormatDateTransformerFactory extends TransformerFactory {

    public static final String CLIENT_TIMEZONE = "clientTimezone";
    public static final String CLIENT_DATE_TIME = "clientDateTime";
    public static final String DEFAULT_PATTERN = "YYYY-MM-DDThh:mm:ss.sTZD";

    /** W3C tokens and their DateTimeFormatter letters, longer tokens first. */
    private static final String[][] TOKENS = { { "YYYY", "yyyy" }, { "TZD", "XXX" }, { "YY", "yy" },
            { "MM", "MM" }, { "DD", "dd" }, { "hh", "HH" }, { "mm", "mm" }, { "ss", "ss" }, { "s", "SSS" } };

    @Override
    public DocTransformer create(String field, SolrParams params, SolrQueryRequest req) {
        String zone = params.get(CLIENT_TIMEZONE, "Z");
        String pattern = params.get(CLIENT_DATE_TIME, DEFAULT_PATTERN);
        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(toJavaPattern(pattern), Locale.ROOT)
                    .withZone(ZoneId.of(zone.trim()));
            return new FormatDateTransformer(field, formatter, req.getSchema());
        } catch (DateTimeException | IllegalArgumentException e) {
            throw new SolrException(SolrException.ErrorCode.BAD_REQUEST,
                    "formatdt: invalid clientTimezone [" + zone + "] or clientDateTime [" + pattern + "]", e);
        }
    }

    /** The DateTimeFormatter pattern of a W3C-notation pattern; other text becomes quoted literals. */
    public static String toJavaPattern(String w3cPattern) {
        StringBuilder out = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        next: while (i < w3cPattern.length()) {
            for (String[] token : TOKENS) {
                if (w3cPattern.startsWith(token[0], i)) {
                    appendLiteral(out, literal);
                    out.append(token[1]);
                    i += token[0].length();
                    continue next;
                }
            }
            literal.append(w3cPattern.charAt(i++));
        }
        appendLiteral(out, literal);
        return out.toString();
    }

    private static void appendLiteral(StringBuilder out, StringBuilder literal) {
        if (literal.length() > 0) {
            out.append('\'').append(literal.toString().replace("'", "''")).append('\'');
            literal.setLength(0);
        }
    }

    private static class FormatDateTransformer extends DocTransformer {
        private final String name;
        private final DateTimeFormatter formatter;
        private final IndexSchema schema;

        FormatDateTransformer(String name, DateTimeFormatter formatter, IndexSchema schema) {
            this.name = name;
            this.formatter = formatter;
            this.schema = schema;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void transform(SolrDocument doc, int docid) {
            for (Map.Entry<String, Object> field : doc.entrySet()) {
                SchemaField sf = schema.getFieldOrNull(field.getKey());
                Object value = toDate(sf, field.getValue());
                if (value instanceof Date) {
                    field.setValue(format((Date) value));
                } else if (value instanceof Collection<?>) {
                    List<Object> values = new ArrayList<>();
                    boolean changed = false;
                    for (Object item : (Collection<?>) value) {
                        item = toDate(sf, item);
                        changed |= item instanceof Date;
                        values.add(item instanceof Date ? format((Date) item) : item);
                    }
                    if (changed) {
                        field.setValue(values);
                    }
                }
            }
        }

        /** Stored values come as index fields, which the response writer converts later. */
        private static Object toDate(SchemaField sf, Object value) {
            if (value instanceof IndexableField && sf != null && sf.getType() instanceof DateValueFieldType) {
                return sf.getType().toObject((IndexableField) value);
            }
            return value;
        }

        private String format(Date date) {
            return formatter.format(date.toInstant());
        }
    }
}
