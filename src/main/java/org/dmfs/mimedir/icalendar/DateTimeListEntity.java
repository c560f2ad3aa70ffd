package org.dmfs.mimedir.icalendar;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


/**
 * An iCalendar property with a list of DATE or DATE-TIME values: EXDATE and RDATE (RFC 5545 3.8.5). It also converts such lists from and
 * to the form the Android providers store them in.
 */
public class DateTimeListEntity extends DateTimeEntity
{
	/**
	 * @return A new list with a {@link Time} for each value; of a PERIOD value only its start.
	 */
	public List getTimeList()
	{
		List result = new ArrayList();
		String timezone = timezoneOf(getParameter("TZID"));
		for (String value : rawValue.split(","))
		{
			value = value.trim();
			if (value.length() > 0)
			{
				int slash = value.indexOf('/');
				result.add(parseTime(slash >= 0 ? value.substring(0, slash) : value, timezone));
			}
		}
		return result;
	}


	@Override
	public Time getTime()
	{
		List times = getTimeList();
		return times.isEmpty() ? null : (Time) times.get(0);
	}


	/**
	 * Sets the values from a {@link List} of {@link Time}s, else like {@link DateTimeEntity}.
	 */
	@Override
	public void setValue(Object value)
	{
		if (value instanceof List)
		{
			setTimeList((List) value);
		}
		else
		{
			super.setValue(value);
		}
	}


	/**
	 * Sets the values. The first time decides the kind: all-day times give a DATE list, else all times are written in the zone of the first
	 * one.
	 */
	public void setTimeList(List times)
	{
		if (times.isEmpty())
		{
			rawValue = "";
			return;
		}
		Time first = (Time) times.get(0);
		setTime(first);
		StringBuilder value = new StringBuilder(rawValue);
		for (int i = 1; i < times.size(); i++)
		{
			value.append(',').append(formatTime(convert((Time) times.get(i), first.allDay, first.timezone)));
		}
		rawValue = value.toString();
	}


	/**
	 * Returns a time converted to the given kind and zone, leaving the original unchanged.
	 */
	private static Time convert(Time time, boolean allDay, String timezone)
	{
		Time result = new ICalendarTime(time.timezone);
		result.set(time);
		if (allDay && !result.allDay)
		{
			result.set(result.monthDay, result.month, result.year);
		}
		else if (!allDay && timezone != null && !timezone.equals(result.timezone))
		{
			result.allDay = false;
			result.switchTimezone(timezone);
		}
		return result;
	}


	/**
	 * Parses a date list in the form of the Android providers: values separated by commas, optionally preceded by a zone and ';'.
	 * 
	 * @param value
	 *            The value, may be <code>null</code>.
	 * @param timezone
	 *            The zone of values without 'Z' if the value names none.
	 * @return A new list of {@link Time}s, empty for <code>null</code>.
	 */
	public static List parse(String value, String timezone)
	{
		List result = new ArrayList();
		if (value == null)
		{
			return result;
		}
		int semicolon = value.indexOf(';');
		if (semicolon >= 0)
		{
			timezone = TimeZoneMapper.map(value.substring(0, semicolon));
			value = value.substring(semicolon + 1);
		}
		for (String item : value.split(","))
		{
			item = item.trim();
			if (item.length() > 0)
			{
				result.add(parseTime(item, timezone));
			}
		}
		return result;
	}


	/**
	 * Formats a list of {@link Time}s for the Android providers: each converted to the given zone, separated by commas, preceded by the zone
	 * and ';' unless that is UTC; all-day times as dates.
	 * 
	 * @return The list or <code>null</code> if it is empty.
	 */
	public static String serialize(List times, String timezone)
	{
		if (times == null || times.isEmpty())
		{
			return null;
		}
		StringBuilder result = new StringBuilder(times.size() * 17 + 32);
		if (timezone != null && !isUtc(timezone))
		{
			result.append(timezone).append(';');
		}
		for (Iterator i = times.iterator(); i.hasNext();)
		{
			Time time = (Time) i.next();
			result.append(formatTime(time.allDay ? time : convert(time, false, timezone)));
			if (i.hasNext())
			{
				result.append(',');
			}
		}
		return result.toString();
	}
}
