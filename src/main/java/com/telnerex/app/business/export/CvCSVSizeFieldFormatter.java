/*
 * Turns byte counts into text such as "4.77 MB", dividing by powers of 1024 and rounding to the
 * "precision" in its JSON settings. The "target" setting fixes the unit (kb to pb), "relative"
 * picks it from the value's size, and a missing or unknown target gives KB. Settings must be set
 * before format(), and values set through the Collection overload are each formatted and joined
 * into a bracketed list.
 */
package com.telnerex.app.business.export;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class CvCSVSizeFieldFormatter implements CvCSVFieldFormatter {

	private static final String[] TARGET = {"relative","kb", "mb", "gb", "tb", "pb"};
	private static final String[] SOURCE = {"bytes", "kb", "mb", "gb", "tb", "pb"};
	private static final String[] TARGET_DISP = {"B","KB", "MB", "GB", "TB", "PB"};
	private Long valueInBytes = 0L;
	//For Multivalued fields: for ex. fl=content_size
	private Collection<Long> valuesInBytes = null;
	private JsonObject formatterInfo = null;
	
	/**
	 * Example: 5000000 bytes with digitGroup 2 and precision 2 gives 4.768..., times 100 is 476.8,
	 * rounds to 477, divided by 100 is 4.77.
	 */
	private Double autoScaleSizeValue (Long valueInBytes, int digitGroup) {
		Double value = 0D;
		//formula for convert and formating to a given precision
		value = (valueInBytes / Math.pow(1024, digitGroup));
		double scale = Math.pow(10, getPrecision());
		value = value * scale;
		value = Math.round(value) / scale;
		
		return value;
	}
	
	@Override
	public String format() {
		String targetStr = getTarget();
		//Always return atleast digitGroup=1 ie.KB incase user does not provide target 
		int digitGroup = 0;
		String formattedValStr = null;
		if (targetStr != null && targetStr.equals(TARGET[0])) {
			// The relative unit comes from valueInBytes, the single value, even when a collection
			// is formatted.
			digitGroup = getDigitGroupFromValue(valueInBytes);
		} else {
			digitGroup = getDigitGroup(targetStr);
		}
		// Once a collection has been set, the list branch is taken on every later call.
		if (valuesInBytes != null) {
			List<String> formattedVals = new ArrayList<String>(valuesInBytes.size());
			for (Long value : valuesInBytes) {
				Double formattedValue = autoScaleSizeValue(value, digitGroup);
				formattedValStr = formattedValue.toString() + " " + getDispFromDigitGroup(digitGroup);
				formattedVals.add(formattedValStr);
			}
			formattedValStr = Arrays.toString(formattedVals.toArray()); //human readable
			formattedVals = null;
		} else {
			Double formattedValue = autoScaleSizeValue(valueInBytes, digitGroup);
			formattedValStr = formattedValue.toString() + " " + getDispFromDigitGroup(digitGroup);
		}
		return formattedValStr;
	}

	private int getDigitGroup(String targetStr) {
		int digitGroups = -1;
		for (int i=1; i<TARGET.length; i++) {
			if (TARGET[i].equals(targetStr)) {
				digitGroups = i;
				break;
			}
		}
		// An unmatched or null target gives -1, which the clamp turns into 1 (KB); matches start
		// at index 1, so "relative" never matches here.
		digitGroups = (digitGroups>0)? (digitGroups<=TARGET.length-1)?digitGroups:TARGET.length-1:1;
		return digitGroups;
	}
	
	/**
	 * Example: 5000000 gives log10 6.699 / 3.0103 = 2.22, truncated to 2 (MB); 500 gives 0, which
	 * the clamp raises to 1, and anything past 5 stays at PB.
	 */
	private int getDigitGroupFromValue(Object sizeInBytes) {
		int digitGroups = 0;
		if (sizeInBytes instanceof Long) 
			digitGroups =  (int)(Math.log10((Long)sizeInBytes)/Math.log10(1024));
		else if (sizeInBytes instanceof Double)
			digitGroups =  (int)(Math.log10((Double)sizeInBytes)/Math.log10(1024));
		// could not convert domain data size byte to kb size e.g 1024 bytes to in pb
		// check only for kb , mb etc. 
		digitGroups = (digitGroups>0)? (digitGroups<=TARGET.length-1)?digitGroups:TARGET.length-1:1;
		return digitGroups;
	}
	
	private String getDispFromDigitGroup(int digitGroup) {
		// The digit group is always between 1 and 5 here, so the label ranges from KB to PB.
		return TARGET_DISP[digitGroup];
	}

	public JsonObject getFormatterInfo() {
		return formatterInfo;
	}

	public int getPrecision() {
		return formatterInfo.get("precision").getAsInt();
	}
	
	public String getSource() {
		return formatterInfo.get("source").getAsString();
	}
	

	/**
	 * Null when formatterInfo has no "target", which format() takes as KB.
	 */
	public String getTarget() {
		return formatterInfo.has("target") ? formatterInfo.get("target").getAsString() : null;
	}
	
	public Long getValueInBytes() {
		return valueInBytes;
	}

	public void setFormatterInfo(JsonObject formatterInfo) {
		this.formatterInfo = formatterInfo; 
	}
	
	public void setValueToFormat(Collection<?> valuesToFormat) {
		if (valuesToFormat != null) {
			valuesInBytes = new ArrayList<Long>(valuesToFormat.size());
			for (Object object : valuesToFormat) {
				valuesInBytes.add(Long.valueOf(object.toString()));
			}
		}
	}	

	public void setValueToFormat(String valueToFormat) {
		// Long.valueOf throws NumberFormatException on non-numeric text such as "12.5".
		if (valueToFormat != null)
			valueInBytes = Long.valueOf(valueToFormat);
	}


}
