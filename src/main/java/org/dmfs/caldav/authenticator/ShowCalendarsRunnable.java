/*
 * Runnable that, when run, calls selectCalendars on the activity held by the given discovery
 * thread.
 */
package org.dmfs.caldav.authenticator;

/**
 * Select calendars.
 */
final class ShowCalendarsRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	ShowCalendarsRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		task.activity.selectCalendars();
	}
}
