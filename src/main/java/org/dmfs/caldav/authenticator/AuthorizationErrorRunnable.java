package org.dmfs.caldav.authenticator;

final class AuthorizationErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	AuthorizationErrorRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.handleUnauthorized(this.discoveryThread.activity);
	}

}
