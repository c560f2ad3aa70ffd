package org.dmfs.mimedir.icalendar;

import android.content.Context;

import org.dmfs.mimedir.EntityFactory;


/**
 * Sets up reading iCalendar data: registers the iCalendar component classes with the {@link EntityFactory}.
 */
public final class ICalendarSupport
{
	private ICalendarSupport()
	{
	}


	/**
	 * Registers the iCalendar components. Calling it again does no harm.
	 * 
	 * @param context
	 *            A {@link Context}.
	 */
	public static void init(Context context)
	{
		EntityFactory.registerComponent("VCALENDAR", VCalendar.class);
		EntityFactory.registerComponent("VEVENT", VEvent.class);
		EntityFactory.registerComponent("VTODO", VTodo.class);
		EntityFactory.registerComponent("VALARM", VAlarm.class);
		EntityFactory.registerComponent("VTIMEZONE", VTimezone.class);
	}
}
