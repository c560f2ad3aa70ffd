package org.dmfs.mimedir.icalendar;

/**
 * A to-do (RFC 5545 3.6.2).
 */
public class VTodo extends ICalendarComponent
{
	public VTodo()
	{
		super("VTODO");
	}
}
