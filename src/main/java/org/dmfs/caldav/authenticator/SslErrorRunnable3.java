package org.dmfs.caldav.authenticator;

/**
 * Generic SSL error.
 */
final class SslErrorRunnable3 implements Runnable
{
	final CalDavDiscoveryThread task;


	SslErrorRunnable3(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
