package org.dmfs.caldav.authenticator;

final class DiscoveryFailedRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	DiscoveryFailedRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showServerError(this.discoveryThread.activity);
	}

}
