package org.dmfs.datetime.calendar;

import org.dmfs.datetime.Weekday;


/**
 * The Gregorian calendar with weeks that start on the given day.
 */
public final class StandardCalendarMetrics extends CalendarMetrics
{
	public StandardCalendarMetrics(Weekday weekStart)
	{
		super(weekStart);
	}
}
