package org.dmfs.caldav.authenticator;

/**
 * Got protocol error. Show login error.
 */
final class ProtocolErrorRunnable2 implements Runnable
{
	final CalendarDiscoveryThread3 task;


	ProtocolErrorRunnable2(CalendarDiscoveryThread3 task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
