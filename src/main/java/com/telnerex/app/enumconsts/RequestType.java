/*
 * Lists request types, parses names into them and sorts each into a setting or crawling group by
 * declaration order.
 */
package com.telnerex.app.enumconsts;

import java.util.EnumSet;

public enum RequestType {
	UNKNOWN, GETCORES, CREATECORE, CLEARCORE, DELETECORE, GETSCHEMAFIELDS, SCHEMAFIELD, GETDATASOURCE, JDBCCONN, MANAGEDS, STARTJDBC, STARTJOB, STOPJDBC, STOPJOB, GETSTATUS, GETJDBCDRIVERS, GETDATASOURCEHISTORY, GETSCHEDULE, SCHEDULE, POST, SEARCH;

	/**
	 * Ranges follow declaration order, so a constant inserted between members joins that group;
	 * UNKNOWN is in neither.
	 */
	public static final EnumSet<RequestType> SETTINGDELEG = EnumSet.range(GETCORES, SCHEMAFIELD);
	public static final EnumSet<RequestType> CRAWLDELEG = EnumSet.range(GETDATASOURCE, SEARCH);

	public static RequestType GetEnum(String typeStr) {

		RequestType type = UNKNOWN;

		// valueOf is case-sensitive. Any failure, including null or "search", yields UNKNOWN.
		try {
			type = RequestType.valueOf(typeStr);
		} catch (Exception ex) {
		}

		return type;
	}

	public final boolean isCrawlingDelegatorType() {
		return CRAWLDELEG.contains(this);
	}

	public final boolean isSettingDelegatorType() {
		return SETTINGDELEG.contains(this);
	}
}
