/*
 * Validates display-form schedule parameters for HOURLY, WEEKLY or MONTHLY units and holds the
 * chosen unit, hour, minute and day through setters. Its lookups return null for unknown text
 * instead of an INVALID constant. validate reports problems as error objects with the same codes
 * as Schedule.validate but does not log and does not fill this object's fields.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.common.ErrorObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ScheduleDisplayView
{

	/**
	 * Unknown or null names return null here, and the constants carry no day numbers.
	 */
	public enum DisplayDay
	{
		MONDAY,
		TUESDAY,
		WEDNESDAY,
		THURSDAY,
		FRIDAY,
		SATURDAY,
		SUNDAY;

		public static DisplayDay get(String value)
		{

			if (value != null)
			{
				if (value.equalsIgnoreCase("MONDAY")) return MONDAY;
				if (value.equalsIgnoreCase("TUESDAY")) return TUESDAY;
				if (value.equalsIgnoreCase("WEDNESDAY")) return WEDNESDAY;
				if (value.equalsIgnoreCase("THURSDAY")) return THURSDAY;
				if (value.equalsIgnoreCase("FRIDAY")) return FRIDAY;
				if (value.equalsIgnoreCase("SATURDAY")) return SATURDAY;
				if (value.equalsIgnoreCase("SUNDAY")) return SUNDAY;
			}
			return null;

		}
	}

	/**
	 * Accepts "hourly", "weekly" or "monthly" in any case; anything else returns null.
	 */
	public enum JobDisplayRepeatUnit
	{
		HOURLY,
		WEEKLY,
		MONTHLY;

		public static JobDisplayRepeatUnit get(String value)
		{

			if (value != null)
			{
				if (value.equalsIgnoreCase("Hourly")) return HOURLY;
				if (value.equalsIgnoreCase("Weekly")) return WEEKLY;
				if (value.equalsIgnoreCase("Monthly")) return MONTHLY;
			}
			return null;

		}
	}

	private static final Pattern INT_STRING = Pattern.compile("\\d+");
	public static final String START_TIME = "start_time";
	public static final String MINUTE = "minute";
	public static final String HOUR = "hour";
	public static final String DAY = "day";
	public static final String DISPLAY_UNIT = "display_unit";
	private JobDisplayRepeatUnit displayUnit;

	/**
	 * Unlike Schedule, hour and minute default to 0, not -1.
	 */
	private int hour;
	private int minute;

	private DisplayDay day;

	public DisplayDay getDay()
	{
		return day;
	}

	public JobDisplayRepeatUnit getDisplayUnit()
	{
		return displayUnit;
	}

	public int getHour()
	{
		return hour;
	}

	/**
	 * Parses with Integer.parseInt directly, so a digit string beyond int range throws
	 * NumberFormatException out of validate instead of giving -1.
	 */
	public int getHours(Object val)
	{
		int hours = -1;
		if (val != null && INT_STRING.matcher(val.toString()).matches())
		{
			int tempVal = Integer.parseInt(val.toString());
			if (tempVal >= 0 && tempVal <= 23)
			{
				hours = tempVal;
			}
		}
		return hours;
	}

	public int getMinute()
	{
		return minute;
	}

	public int getMinutes(Object val)
	{
		int minutes = -1;
		if (val != null && INT_STRING.matcher(val.toString()).matches())
		{
			int tempVal = Integer.parseInt(val.toString());
			if (tempVal >= 0 && tempVal <= 59)
			{
				minutes = tempVal;
			}
		}
		return minutes;

	}

	public void setDay(DisplayDay day)
	{
		this.day = day;
	}

	public void setDisplayUnit(JobDisplayRepeatUnit displayUnit)
	{
		this.displayUnit = displayUnit;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	/**
	 * params must be non-null. At most one error is returned, since each check runs only after the
	 * previous one passed. MONTHLY needs a valid hour but no day. Example: display_unit "monthly",
	 * minute "5", hour "25" gives one error with code 86.
	 */
	public List<ErrorObj> validate(Map<String, Object> params)
	{
		List<ErrorObj> errors = new ArrayList<ErrorObj>();
		if (!params.containsKey(ScheduleDisplayView.DISPLAY_UNIT))
		{
			errors.add(new ErrorObj(84,"display unit is empty"));
		}
		else
		{

			JobDisplayRepeatUnit unit = JobDisplayRepeatUnit.get((String) params.get(ScheduleDisplayView.DISPLAY_UNIT));
			if (unit == null)
			{
				errors.add(
						new ErrorObj(
								84,
								"display unit is invalid. Value : " + (String) params.get(ScheduleDisplayView.DISPLAY_UNIT)));
			}
			else
			{

				int minute = getMinutes(params.get(ScheduleDisplayView.MINUTE));
				if (minute == -1)
				{
					errors.add(
							new ErrorObj(
									85,
									"Minutes is invalid. Value : " + params.get(ScheduleDisplayView.MINUTE)));
				}
				else
				{
					if (!JobDisplayRepeatUnit.HOURLY.equals(unit))
					{
						int hrs = getHours(params.get(ScheduleDisplayView.HOUR));
						if (hrs == -1)
						{
							errors.add(
									new ErrorObj(
											86,
											"Hours is invalid. Value : " + params.get(ScheduleDisplayView.HOUR)));
						}
						else
						{
							// The condition holds only when the unit is WEEKLY.
							if (!JobDisplayRepeatUnit.MONTHLY.equals(unit) &&
									JobDisplayRepeatUnit.WEEKLY.equals(unit))
							{
								// A missing day key passes, and only a present but unrecognised
								// day adds error 87.
								if (params.containsKey(ScheduleDisplayView.DAY))
								{
									DisplayDay day = DisplayDay.get((String) params.get(ScheduleDisplayView.DAY));
									if (day == null)
									{
										errors.add(
												new ErrorObj(
														87,
														"Day is invalid. Value : " + params.get(ScheduleDisplayView.DAY)));
									}
								}

							}
						}
					}

				}
			}
		}
		return errors;
	}
}
