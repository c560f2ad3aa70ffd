package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import org.dmfs.mimedir.exceptions.InvalidValueException;


/**
 * An iCalendar property with a DATE or DATE-TIME value (RFC 5545 3.3.4, 3.3.5): DTSTART, DTEND, DUE, RECURRENCE-ID, CREATED, ...
 */
public class DateTimeEntity extends UnescapedTextEntity
{
	/**
	 * Returns the value as a new {@link Time}: a DATE as an all-day time in UTC, a DATE-TIME ending in 'Z' in UTC, one with a TZID in that
	 * zone and a floating one in the default zone.
	 * 
	 * @throws InvalidValueException
	 *             if the value is no DATE or DATE-TIME.
	 */
	public Time getTime()
	{
		return parseTime(rawValue.trim(), timezoneOf(getParameter("TZID")));
	}


	/**
	 * Sets the value from a {@link Time}, see {@link #setTime(Time)}.
	 */
	@Override
	public void setValue(Object value)
	{
		if (value instanceof Time)
		{
			setTime((Time) value);
		}
		else
		{
			super.setValue(value);
		}
	}


	/**
	 * Sets the value: an all-day time as DATE, a UTC time as DATE-TIME with 'Z', any other with a TZID parameter.
	 */
	public void setTime(Time time)
	{
		setParameter("VALUE", time.allDay ? "DATE" : null);
		setParameter("TZID", time.allDay || isUtc(time.timezone) ? null : time.timezone);
		rawValue = formatTime(time);
	}


	/**
	 * Returns the zone of a TZID parameter, or the default zone for <code>null</code> (floating time).
	 */
	static String timezoneOf(String tzid)
	{
		String timezone = TimeZoneMapper.map(tzid);
		return timezone == null ? Time.getCurrentTimezone() : timezone;
	}


	static boolean isUtc(String timezone)
	{
		return Time.TIMEZONE_UTC.equals(timezone);
	}


	/**
	 * Parses <code>yyyyMMdd</code> or <code>yyyyMMdd'T'HHmmss['Z']</code>.
	 * 
	 * @param value
	 *            The value.
	 * @param timezone
	 *            The zone of a DATE-TIME without 'Z'.
	 */
	static Time parseTime(String value, String timezone)
	{
		int length = value.length();
		boolean date = length == 8;
		boolean utc = length == 16 && value.charAt(15) == 'Z';
		if (!date && !(length == 15 || utc) || !date && value.charAt(8) != 'T')
		{
			throw new InvalidValueException("invalid DATE or DATE-TIME '" + value + "'");
		}
		try
		{
			int year = Integer.parseInt(value.substring(0, 4));
			int month = Integer.parseInt(value.substring(4, 6));
			int day = Integer.parseInt(value.substring(6, 8));
			if (month < 1 || month > 12 || day < 1 || day > 31)
			{
				throw new InvalidValueException("invalid date '" + value + "'");
			}
			if (date)
			{
				Time result = new ICalendarTime(Time.TIMEZONE_UTC);
				result.set(day, month - 1, year);
				return result;
			}
			int hour = Integer.parseInt(value.substring(9, 11));
			int minute = Integer.parseInt(value.substring(11, 13));
			int second = Integer.parseInt(value.substring(13, 15));
			if (hour > 23 || minute > 59 || second > 60)
			{
				throw new InvalidValueException("invalid time '" + value + "'");
			}
			Time result = new ICalendarTime(utc ? Time.TIMEZONE_UTC : timezone);
			result.set(second, minute, hour, day, month - 1, year);
			return result;
		}
		catch (NumberFormatException e)
		{
			throw new InvalidValueException("invalid DATE or DATE-TIME '" + value + "'", e);
		}
	}


	/**
	 * Formats a {@link Time} as DATE if it is all-day, else as DATE-TIME in its zone, with 'Z' if that is UTC.
	 */
	static String formatTime(Time time)
	{
		if (time.allDay)
		{
			return String.format("%04d%02d%02d", time.year, time.month + 1, time.monthDay);
		}
		return String.format("%04d%02d%02dT%02d%02d%02d%s", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second,
			isUtc(time.timezone) ? "Z" : "");
	}
}
