package org.dmfs.caldav.authenticator;

final class ServerResponseErrorRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	ServerResponseErrorRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showCertificateDialog(this.discoveryThread.activity);
	}

}
