package org.dmfs.caldav.authenticator;

final class GenericErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	GenericErrorRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
