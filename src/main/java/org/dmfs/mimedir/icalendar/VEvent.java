/*
 * An event component whose property classes come from the inherited iCalendar name table.
 */
package org.dmfs.mimedir.icalendar;

/**
 * An event (RFC 5545 3.6.1).
 */
public class VEvent extends ICalendarComponent
{
	public VEvent()
	{
		// ICalendarSupport registers this class under the same VEVENT name.
		super("VEVENT");
	}
}
