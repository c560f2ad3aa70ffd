package org.dmfs.caldav.authenticator;

/**
 * Select calendars.
 */
final class ShowCalendarsRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	ShowCalendarsRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		task.activity.selectCalendars();
	}
}
