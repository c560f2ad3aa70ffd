package org.dmfs.datetime.calendar;

import org.dmfs.datetime.Weekday;


/**
 * The Gregorian calendar with a given first day of the week.
 */
public final class StandardCalendarMetrics extends CalendarMetrics
{
	public StandardCalendarMetrics(Weekday weekStart)
	{
		super(weekStart);
	}
}
