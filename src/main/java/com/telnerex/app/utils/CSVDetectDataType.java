package com.telnerex.app.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Guesses the data type of a CSV cell for the CSV preview. checkType parses the text into the
 * narrowest value (Integer, Long, Double, Boolean, Date, else the text itself), and
 * dataTypeStringSolrValue names that value in the CSV data-type vocabulary that
 * CSVDataSourceValidator maps onto Solr field types.
 */
public class CSVDetectDataType
{
	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
	private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?");

	/**
	 * Date patterns tried in this order; the whole cell must match one of them.
	 */
	private static final String[] DATE_PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSX",
			"yyyy-MM-dd'T'HH:mm:ssX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss.SSS",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss",
			"yyyy/MM/dd",
			"MM/dd/yyyy HH:mm:ss",
			"MM/dd/yyyy",
			"dd-MM-yyyy HH:mm:ss",
			"dd-MM-yyyy",
			"dd-MMM-yyyy",
			"MMM dd, yyyy"
	};

	/**
	 * Returns an Integer or Long for whole numbers (Long when out of int range; digits beyond long
	 * range stay text), a Double for decimals, a Boolean for "true"/"false" in any case, a Date for
	 * the DATE_PATTERNS, and otherwise the trimmed text. Null stays null.
	 */
	public Object checkType(String value)
	{
		if (value == null)
			return null;
		String text = value.trim();
		if (text.isEmpty())
			return text;

		if (INTEGER.matcher(text).matches())
		{
			try
			{
				long number = Long.parseLong(text);
				if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE)
					return Integer.valueOf((int) number);
				return Long.valueOf(number);
			}
			catch (NumberFormatException e)
			{
				return text;
			}
		}
		if (DECIMAL.matcher(text).matches())
		{
			return Double.valueOf(text);
		}
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
		{
			return Boolean.valueOf(text);
		}
		Date date = parseDate(text);
		if (date != null)
			return date;
		return text;
	}

	/**
	 * Maps a checkType result to "int", "long", "double", "boolean", "tdate" or "string" (null and
	 * any other value).
	 */
	public String dataTypeStringSolrValue(Object value)
	{
		if (value instanceof Integer)
			return "int";
		if (value instanceof Long)
			return "long";
		if (value instanceof Double)
			return "double";
		if (value instanceof Boolean)
			return "boolean";
		if (value instanceof Date)
			return "tdate";
		return "string";
	}

	private static Date parseDate(String text)
	{
		for (String pattern : DATE_PATTERNS)
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		return null;
	}
}
