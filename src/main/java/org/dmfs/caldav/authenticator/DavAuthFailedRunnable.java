/*
 * Runnable that, when run, shows the authentication error on the activity of the given discovery
 * thread, just as AuthFailedRunnable does.
 */
package org.dmfs.caldav.authenticator;

final class DavAuthFailedRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	DavAuthFailedRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showAuthError(task.activity);
	}
}
