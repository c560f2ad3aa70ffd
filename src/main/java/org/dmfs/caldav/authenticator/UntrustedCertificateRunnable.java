/*
 * Runnable that, when run, calls WebCalAuthenticatorActivity.showDataInvalid for the discovery
 * thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class UntrustedCertificateRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	UntrustedCertificateRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
