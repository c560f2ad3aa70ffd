package org.dmfs.datetime.calendar;

import org.dmfs.datetime.Weekday;


/**
 * The rules of a calendar system.
 */
public abstract class CalendarMetrics
{
	/**
	 * The first day of a week.
	 */
	public final Weekday weekStart;


	protected CalendarMetrics(Weekday weekStart)
	{
		this.weekStart = weekStart;
	}
}
