package com.telnerex.solr.schema;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.lucene.index.IndexableField;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.schema.SchemaField;
import org.apache.solr.schema.TrieDateField;

/**
 * Trie date field that also accepts dates written in the pattern of its init argument
 * customDateFormat (a SimpleDateFormat pattern, read in UTC), e.g.
 * {@code <fieldType name="DateFormat :dd/MM/yyyy" class="...CvSmartTrieDateField" customDateFormat="dd/MM/yyyy"/>}.
 * Text in that pattern is indexed as the date; anything else (ISO dates, date math, Date
 * values) is handled as by TrieDateField.
 */
public class CvSmartTrieDateField extends TrieDateField {

	public static final String CUSTOM_DATE_FORMAT = "customDateFormat";

	private String customDateFormat;

	@Override
	protected void init(IndexSchema schema, Map<String, String> args) {
		customDateFormat = args.remove(CUSTOM_DATE_FORMAT);
		super.init(schema, args);
	}

	@Override
	public IndexableField createField(SchemaField field, Object value) {
		return super.createField(field, parseCustom(value));
	}

	@Override
	public Object toNativeType(Object val) {
		return super.toNativeType(parseCustom(val));
	}

	/** The date the text denotes in customDateFormat, or the value unchanged when it does not match. */
	private Object parseCustom(Object value) {
		if (customDateFormat == null || !(value instanceof CharSequence))
			return value;
		String text = value.toString().trim();
		SimpleDateFormat format = new SimpleDateFormat(customDateFormat, Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date date = format.parse(text, pos);
		return (date != null && pos.getIndex() == text.length()) ? date : value;
	}
}
