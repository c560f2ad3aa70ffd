package org.dmfs.caldav.authenticator;

/**
 * Got protocol error. Show login error.
 */
final class ProtocolErrorRunnable2 implements Runnable
{
	final CalDavDiscoveryThread task;


	ProtocolErrorRunnable2(CalDavDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public void run()
	{
		AuthenticatorActivity.showLoginError(task.activity);
	}
}
