package org.dmfs.caldav.authenticator;

final class SslErrorRunnable2 implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	SslErrorRunnable2(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
