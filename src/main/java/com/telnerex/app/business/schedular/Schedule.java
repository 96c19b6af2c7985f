/*
 * Holds one job's repeating schedule (repeat unit, minute, hour, weekday, data source id, active
 * flag, start and end time) and turns a string-keyed parameter map into that object. The static
 * validate(params) checks the raw map and returns error objects, getSchedule(params) copies the
 * map into a new Schedule without rejecting anything, and doValidate() checks the fields of the
 * built object. Unset numbers are -1 and unset enums are INVALID, so a Schedule built from
 * incomplete input fails doValidate. Hour matters only for DAILY and WEEKLY, and day only for
 * WEEKLY.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.common.ErrorObj;
import com.telnerex.solr.datasource.IdBase;
import com.telnerex.solr.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Schedule
		extends IdBase
		implements Serializable
{

	private static final long serialVersionUID = 1L;
	/**
	 * Sunday is 1 through Saturday 7, with INVALID as 0 for unrecognised input.
	 */
	public enum DisplayDay
	{
		INVALID(0),
		SUNDAY(1),
		MONDAY(2),
		TUESDAY(3),
		WEDNESDAY(4),
		THURSDAY(5),
		FRIDAY(6),
		SATURDAY(7);
		/**
		 * EnumSet.range follows declaration order, so every constant declared between SUNDAY and
		 * SATURDAY counts as valid and INVALID is excluded.
		 */
		public static final EnumSet<DisplayDay> VALIDTYPE = EnumSet.range(SUNDAY, SATURDAY);

		/**
		 * Matches full day names in any case, e.g. "friday" gives FRIDAY, while "Fri" or null
		 * gives INVALID and never null.
		 */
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
			return INVALID;

		}

		/**
		 * A null day is reported as invalid instead of throwing.
		 */
		public static final boolean isValidType(DisplayDay day)
		{
			if (day != null) return VALIDTYPE.contains(day);
			return false;
		}

		int number;

		DisplayDay(int number){
			this.number = number;
		}

		public int getNumber()
		{
			return number;
		}

		public final boolean isValidType()
		{
			return VALIDTYPE.contains(this);
		}
	}

	public enum JobRepeatUnits
	{
		INVALID,
		MINUTE,
		HOURLY,
		DAILY,
		WEEKLY;
		public static final EnumSet<JobRepeatUnits> VALIDTYPE = EnumSet.range(MINUTE, WEEKLY);

		/**
		 * Accepts "minute", "hourly", "daily" or "weekly" in any case; anything else, including
		 * null, gives INVALID.
		 */
		public static JobRepeatUnits get(String value)
		{

			if (value != null)
			{

				if (value.equalsIgnoreCase("Minute")) return MINUTE;
				if (value.equalsIgnoreCase("Hourly")) return HOURLY;
				if (value.equalsIgnoreCase("Weekly")) return WEEKLY;
				if (value.equalsIgnoreCase("Daily")) return DAILY;
			}
			return INVALID;

		}

		public static final boolean isValidType(JobRepeatUnits day)
		{
			if (day != null) return VALIDTYPE.contains(day);
			return false;
		}

		public final boolean isValidType()
		{
			return VALIDTYPE.contains(this);
		}
	}

	/**
	 * Matches only whole strings of ASCII digits, so signs, spaces and decimals are rejected.
	 */
	public static final Pattern INT_STRING = Pattern.compile("\\d+");
	private static transient Logger log = LoggerFactory.getLogger(Schedule.class);
	public static final String START_TIME = "start_time";
	public static final String ACTIVE = "active";
	public static final String MINUTE = "minute";
	public static final String HOUR = "hour";
	public static final String DAY = "day";
	public static final String REPEAT_UNIT = "repeat_unit";
	public static final String DATASOURCE_ID = "dsId";

	/**
	 * Returns -1 when the string cannot be parsed, such as a digit string too large for an int
	 * like "99999999999", and callers treat -1 as invalid.
	 */
	private static int parseDigits(String s)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Uses toString, so Integer 5 and "05" both give 5, while "24", "-1" or " 5" give -1.
	 */
	public static int getHours(Object val)
	{
		int hours = -1;
		if (val != null && INT_STRING.matcher(val.toString()).matches())
		{
			int tempVal = parseDigits(val.toString());
			if (tempVal >= 0 && tempVal <= 23)
			{
				hours = tempVal;
			}
		}
		return hours;
	}

	/**
	 * Same rule as getHours with range 0 to 59, e.g. "60" gives -1.
	 */
	public static int getMinutes(Object val)
	{
		int minutes = -1;
		if (val != null && INT_STRING.matcher(val.toString()).matches())
		{
			int tempVal = parseDigits(val.toString());
			if (tempVal >= 0 && tempVal <= 59)
			{
				minutes = tempVal;
			}
		}
		return minutes;
	}

	/**
	 * Performs no validation, so run validate first; params must be non-null, and a non-String
	 * repeat_unit or day value fails the String cast with ClassCastException.
	 */
	public static Schedule getSchedule(Map<String, Object> params)
	{
		Schedule sch = new Schedule();
		JobRepeatUnits unit;
		if (params.containsKey(Schedule.REPEAT_UNIT))
		{
			unit = JobRepeatUnits.get((String) params.get(Schedule.REPEAT_UNIT));
			sch.setRepeatUnit(unit);
			// Minute is read for every unit present, including INVALID; bad input is stored as -1.
			int minute = getMinutes(params.get(Schedule.MINUTE));
			sch.setMinute(minute);
			//day is not needed if value is 'hourly'
			if (!JobRepeatUnits.HOURLY.equals(unit))
			{
				// Hour is read for MINUTE, DAILY, WEEKLY and INVALID; for MINUTE the value is
				// stored but doValidate ignores it.
				int hrs = getHours(params.get(Schedule.HOUR));
				sch.setHour(hrs);
				if (JobRepeatUnits.WEEKLY.equals(unit))
				{
					// Without a day key the day stays INVALID, which doValidate rejects for
					// WEEKLY.
					if (params.containsKey(Schedule.DAY)) sch.setDay(DisplayDay.get((String) params.get(Schedule.DAY)));
				}
			}
		}
		// dsId is set only for a digit string; otherwise it stays -1 and doValidate fails.
		if (params.get(Schedule.DATASOURCE_ID) != null &&
				INT_STRING.matcher(params.get(Schedule.DATASOURCE_ID)
						.toString()).matches())
		{
			int dsId = parseDigits(params.get(Schedule.DATASOURCE_ID).toString());
			sch.setDsId(dsId);
		}
		// Inactive schedules get the current time as end time and active ones have it cleared;
		// without the key, active stays false and end time is untouched.
		if (params.containsKey(Schedule.ACTIVE))
		{
			boolean active = StringUtils.getBoolean(params.get(Schedule.ACTIVE));
			if (!active)
			{
				sch.setEndTime(new Date());
			}
			else
			{
				sch.setEndTime(null);
			}
			sch.setActive(active);
		}
		return sch;
	}

	/**
	 * Returns a list that is never null, empty when valid, and holds at most one error because
	 * each check runs only after the previous one passed. Data source id and active are not
	 * checked. Example: repeat_unit "weekly", minute "30", hour "9" and no day gives one error
	 * with code 87.
	 */
	public static List<ErrorObj> validate(Map<String, Object> params)
	{
		List<ErrorObj> errors = new ArrayList<ErrorObj>();
		String msg = null;
		if (params == null || params.isEmpty())
		{
			msg = "Input collection is empty";
			log.warn(msg);
			errors.add(new ErrorObj(7, msg));
			return errors;
		}
		if (!params.containsKey(Schedule.REPEAT_UNIT))
		{
			msg = "display unit is empty";
			log.warn(msg);
			errors.add(new ErrorObj(84, msg));
		}
		else
		{

			JobRepeatUnits unit = JobRepeatUnits.get((String) params.get(Schedule.REPEAT_UNIT));
			if (!JobRepeatUnits.isValidType(unit))
			{
				msg = "display unit is invalid. Value : " + (String) params.get(Schedule.REPEAT_UNIT);
				log.warn(msg);
				errors.add(new ErrorObj(84, msg));
			}
			else
			{
				int minute = getMinutes(params.get(Schedule.MINUTE));
				if (minute == -1)
				{
					msg = "Minutes is invalid. Value : " + params.get(Schedule.MINUTE);
					log.warn(msg);
					errors.add(new ErrorObj(85, msg));
				}
				else
				{
					// Hour is required only for DAILY and WEEKLY.
					if (!JobRepeatUnits.HOURLY.equals(unit) && !JobRepeatUnits.MINUTE.equals(unit))
					{
						int hrs = getHours(params.get(Schedule.HOUR));
						if (hrs == -1)
						{
							msg = "Hours is invalid. Value : " + params.get(Schedule.HOUR);
							log.warn(msg);
							errors.add(new ErrorObj(86, msg));
						}
						else
						{
							// The condition holds only when the unit is WEEKLY.
							if (!JobRepeatUnits.DAILY.equals(unit) && JobRepeatUnits.WEEKLY.equals(unit))
							{
								if (
										!params.containsKey(Schedule.DAY) ||
												DisplayDay.get((String) params.get(Schedule.DAY)) == DisplayDay.INVALID)
								{
									msg = "Day is invalid. Value : " + params.get(Schedule.DAY);
									log.warn(msg);
									errors.add(new ErrorObj(87, msg));
								}
							}
						}
					}
				}
			}
		}
		if (errors == null || errors.isEmpty())
		{
			log.info("Validation succeeded..");
		}
		return errors;
	}

	protected Date startTime;
	protected Date endTime;
	protected JobRepeatUnits repeatUnit ;

	//set default to 0
	protected boolean active;
	protected String triggerName;
	private DisplayDay day;
	// default value is -1
	private int hour = -1;
	//default value is -1
	private int minute = -1;
	private int dsId = -1;

	/**
	 * Starts from INVALID sentinels so doValidate rejects the object until the fields are set.
	 */
	public Schedule(){
		day =DisplayDay.INVALID;
		repeatUnit = JobRepeatUnits.INVALID;
		active = false;
	}
	/**
	 * Checks data source id, repeat unit, minute, then hour and day where the unit needs them, and
	 * returns false at the first failure after a warning. Example: HOURLY, minute 15, dsId 3, hour
	 * -1 passes.
	 */
	public boolean doValidate(){

		if (dsId < 0)
		{
			log.warn("data source id not provided");
			return false;
		}
		if (!JobRepeatUnits.isValidType(repeatUnit))
		{
			log.warn("Repeat unit is not provided or invalid");
			return false;
		}
		if (minute > 59 || minute < 0)
		{
			log.warn("Invalid minute provided. Minute : " + minute);
			return false;
		}
		if (!JobRepeatUnits.MINUTE.equals(repeatUnit) && !JobRepeatUnits.HOURLY.equals(repeatUnit))
		{
			if (hour < 0 || hour > 23)
			{
				log.warn("Invalid hours value . Hours : " + hour);

				return false;
			}
			if (JobRepeatUnits.WEEKLY.equals(repeatUnit) && !DisplayDay.isValidType(day))
			{
				log.warn("Invalid day provided. day : " + day);

				return false;
			}
		}

		log.debug("Schedule is valid");
		return true;
	}

	/**
	 * Compares the superclass state and all fields except active.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		if (!super.equals(o)) return false;

		Schedule schedule = (Schedule) o;

		if (startTime != null ? !startTime.equals(schedule.startTime) : schedule.startTime != null) return false;
		if (endTime != null ? !endTime.equals(schedule.endTime) : schedule.endTime != null) return false;
		if (repeatUnit != schedule.repeatUnit) return false;
		if (triggerName != null ? !triggerName.equals(schedule.triggerName) : schedule.triggerName != null)
			return false;
		if (day != null ? !day.equals(schedule.day) : schedule.day != null) return false;
		if (minute != schedule.minute) return false;
		if (hour != schedule.hour) return false;
		if (dsId != schedule.dsId) return false;

		return true;
	}

	public DisplayDay getDay()
	{
		return day;
	}

	public int getDsId()
	{
		return dsId;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public int getHour()
	{
		return hour;
	}

	public int getMinute()
	{
		return minute;
	}

	public JobRepeatUnits getRepeatUnit()
	{
		return repeatUnit;
	}

	/**
	 * The first call on an unset start time stores the current time, so this getter changes the
	 * object and later equals or toString results.
	 */
	public Date getStartTime()
	{
		if (startTime == null) startTime = new Date();
		return startTime;
	}

	public String getTriggerName()
	{
		return triggerName;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setDay(DisplayDay day)
	{
		this.day = day;
	}

	public void setDsId(int dsId)
	{
		this.dsId = dsId;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public void setHour(int hour)
	{
		this.hour = hour;
	}

	public void setMinute(int minute)
	{
		this.minute = minute;
	}

	public void setRepeatUnit(JobRepeatUnits repeatUnit)
	{
		this.repeatUnit = repeatUnit;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public void setTriggerName(String triggerName)
	{
		this.triggerName = triggerName;
	}

	/**
	 * day must be non-null here because day.toString() is called directly.
	 */
	@Override
	public String toString()
	{
		return "Schedule{" +
				"startTime=" + startTime +
				", endTime=" + endTime +
				", repeatUnit=" + repeatUnit +
				", minute=" + minute +
				", Hour=" + hour +
				", day =" + day.toString() +
				", dataSourceId =" + dsId +
				"', triggerName='" + triggerName + '\'' +
				'}';
	}
}
