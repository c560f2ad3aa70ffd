package org.dmfs.caldav.authenticator;

final class CertificateErrorRunnable2 implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	CertificateErrorRunnable2(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showCertificateDialog(this.discoveryThread.activity);
	}

}
