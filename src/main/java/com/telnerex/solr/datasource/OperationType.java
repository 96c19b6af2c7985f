package com.telnerex.solr.datasource;

/**
 * Operation on a data source or a schema field. UNKNOWN stands for any text that names none of
 * the others, so GetEnum never returns null.
 */
public enum OperationType {
	UNKNOWN, CREATE, MODIFY, DELETE;

	/**
	 * Matches the constant name ignoring case and surrounding blanks; null or other text gives
	 * UNKNOWN.
	 */
	public static OperationType GetEnum(String typeStr) {
		if (typeStr != null) {
			for (OperationType type : values()) {
				if (type.name().equalsIgnoreCase(typeStr.trim())) {
					return type;
				}
			}
		}
		return UNKNOWN;
	}

	public boolean isValidType() {
		return this != UNKNOWN;
	}

	public boolean isCreate() {
		return this == CREATE;
	}

	public boolean isModify() {
		return this == MODIFY;
	}

	public boolean isDelete() {
		return this == DELETE;
	}
}
