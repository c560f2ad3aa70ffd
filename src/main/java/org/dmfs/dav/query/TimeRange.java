/*
 * Holds the start and end of a CalDAV time-range, both converted to UTC iCalendar text when
 * constructed, and writes them as one element.
 */
package org.dmfs.dav.query;

import android.text.format.Time;


/**
 * A time-range of a comp-filter.
 */
public final class TimeRange
{
	private final String start;
	private final String end;


	public TimeRange(Time start, Time end)
	{
		this.start = utc(start);
		this.end = utc(end);
	}


	private static String utc(Time time)
	{
		// Works on a copy so that switching the zone leaves the caller's Time unchanged.
		Time utc = new Time(time);
		utc.switchTimezone(Time.TIMEZONE_UTC);
		return utc.format2445();
	}


	void write(StringBuilder xml)
	{
		xml.append("<C:time-range start=\"").append(start).append("\" end=\"").append(end).append("\"/>");
	}
}
