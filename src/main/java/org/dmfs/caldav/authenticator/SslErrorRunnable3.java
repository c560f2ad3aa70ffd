package org.dmfs.caldav.authenticator;

/**
 * Generic SSL error.
 */
final class SslErrorRunnable3 implements Runnable
{
	final CalendarDiscoveryThread3 task;


	SslErrorRunnable3(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
