/*
 * Runnable that, when run, shows the login error on the activity of the given discovery thread.
 */
package org.dmfs.caldav.authenticator;

final class CalendarLookupErrorRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CalendarLookupErrorRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
