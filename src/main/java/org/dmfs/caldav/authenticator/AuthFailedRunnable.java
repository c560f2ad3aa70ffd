/*
 * Runnable that, when run, tells the activity held by the given discovery thread to show its
 * authentication error.
 */
package org.dmfs.caldav.authenticator;

/**
 * Show authentication error.
 */
final class AuthFailedRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	AuthFailedRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showAuthError(task.activity);
	}
}
