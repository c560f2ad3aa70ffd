package org.dmfs.caldav.authenticator;

/**
 * No calendars were found.
 */
final class NoCalendarsRunnable2 implements Runnable
{
	final CalendarDiscoveryThread3 task;


	NoCalendarsRunnable2(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
