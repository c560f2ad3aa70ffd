package org.dmfs.caldav.authenticator;

final class UntrustedCertificateRunnable implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	UntrustedCertificateRunnable(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
