package org.dmfs.caldav.authenticator;

final class CertificateErrorRunnable2 implements Runnable
{
	final CalendarDiscoveryThread2 discoveryThread;


	CertificateErrorRunnable2(CalendarDiscoveryThread2 discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showCertificateDialog(this.discoveryThread.activity);
	}

}
