package org.dmfs.mimedir.icalendar;

/**
 * A time zone definition (RFC 5545 3.6.5), kept and written back as it was given.
 */
public class VTimezone extends ICalendarComponent
{
	public VTimezone()
	{
		super("VTIMEZONE");
	}
}
