package org.dmfs.mimedir.icalendar;

/**
 * An alarm of an event or a to-do (RFC 5545 3.6.6).
 */
public class VAlarm extends ICalendarComponent
{
	public VAlarm()
	{
		super("VALARM");
	}
}
