/*
 * Maps a type name, matched case-insensitively against enum constant names, to a new formatter;
 * only SIZE exists, creating a CvCSVSizeFieldFormatter, and getFormatterType returns null when
 * nothing matches.
 */
package com.telnerex.app.business.export;

public class CvCSVFieldFormatterFactory {
	
	private enum FormatterType {
		SIZE {

			public CvCSVFieldFormatter create() {
				return new CvCSVSizeFieldFormatter();	
			}
		};
		
		/**
		 * Default for constants that do not override create.
		 */
		public CvCSVFieldFormatter create() {
			return null;
		}
	}
	
	public static FormatterType getFormatterType (String formatterTypeStr) {
		FormatterType[] allFormatters = FormatterType.values();
		FormatterType formatterType = null;
		for (FormatterType f: allFormatters) {
			if (f.toString().equalsIgnoreCase(formatterTypeStr)) {
				formatterType = f;
				break;
			}
			
		}
		return formatterType;
	}
	
	public static CvCSVFieldFormatter newInstance(FormatterType formatterType) {
		return formatterType.create();
	}

}
