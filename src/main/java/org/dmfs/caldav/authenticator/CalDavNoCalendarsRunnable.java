/*
 * Posted by CalDavDiscoveryThread when no calendars came back; shows the failure message for the
 * thread's activity.
 */
package org.dmfs.caldav.authenticator;

/**
 * No calendars were found.
 */
final class CalDavNoCalendarsRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CalDavNoCalendarsRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showFailure(task.activity);
	}
}
