package org.dmfs.caldav.authenticator;

/**
 * Show authentication error.
 */
final class AuthFailedRunnable implements Runnable
{
	final CalendarDiscoveryThread3 task;


	AuthFailedRunnable(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showAuthError(task.activity);
	}
}
