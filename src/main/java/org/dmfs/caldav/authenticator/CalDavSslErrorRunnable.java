/*
 * Posted by CalDavDiscoveryThread for SSL failures whose cause chain holds no certificate path
 * error; shows the login error.
 */
package org.dmfs.caldav.authenticator;

/**
 * Generic SSL error.
 */
final class CalDavSslErrorRunnable implements Runnable
{
	final CalDavDiscoveryThread task;


	CalDavSslErrorRunnable(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
