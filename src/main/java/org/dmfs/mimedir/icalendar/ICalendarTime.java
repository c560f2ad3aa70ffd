package org.dmfs.mimedir.icalendar;

import android.text.format.Time;


/**
 * A {@link Time} of an iCalendar value.
 */
public class ICalendarTime extends Time
{
	/**
	 * Creates a time in the given time zone.
	 * 
	 * @param timezone
	 *            The time zone id, e.g. "UTC" or "Europe/Berlin".
	 */
	public ICalendarTime(String timezone)
	{
		super(timezone);
	}
}
