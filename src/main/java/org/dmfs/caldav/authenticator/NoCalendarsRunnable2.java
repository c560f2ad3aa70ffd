package org.dmfs.caldav.authenticator;

/**
 * No calendars were found.
 */
final class NoCalendarsRunnable2 implements Runnable
{
	final CalDavDiscoveryThread task;


	NoCalendarsRunnable2(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
