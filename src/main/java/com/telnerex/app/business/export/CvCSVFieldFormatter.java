package com.telnerex.app.business.export;

import com.google.gson.JsonObject;

import java.util.Collection;

/**
 * Contract for CSV cell formatters: set JSON settings and a single or multi value, then format()
 * returns the cell text.
 */
public interface CvCSVFieldFormatter {

	public void setValueToFormat(String valueToFormat);
	public void setValueToFormat(Collection<?> valuesToFormat);
	
	public void setFormatterInfo(JsonObject formatterInfo);
	
	public String format();
	
}
