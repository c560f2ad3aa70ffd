/*
 * Posted by CalDavDiscoveryThread on a ClientProtocolException; shows the login error for the
 * activity reached through the thread.
 */
package org.dmfs.caldav.authenticator;

/**
 * Got protocol error. Show login error.
 */
final class CalDavProtocolErrorRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CalDavProtocolErrorRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
