package org.dmfs.caldav.authenticator;

final class ProtocolErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	ProtocolErrorRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
