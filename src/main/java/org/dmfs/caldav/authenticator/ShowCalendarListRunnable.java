/*
 * Runs on the activity's handler once at least one calendar was kept during discovery, and opens
 * the calendar selection.
 */
package org.dmfs.caldav.authenticator;

final class ShowCalendarListRunnable
		implements Runnable
{

	final CalendarDiscoveryThread thread;


	ShowCalendarListRunnable(CalendarDiscoveryThread thread)
	{
		this.thread = thread;
	}


	@Override
	public final void run()
	{
		this.thread.activity.showCalendarSelection();
	}

}
