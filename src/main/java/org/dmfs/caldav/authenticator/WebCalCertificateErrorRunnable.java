/*
 * Posted by WebCalDiscoveryThread when the server's certificate path failed validation; shows the
 * certificate dialog once serverCertificate has been stored.
 */
package org.dmfs.caldav.authenticator;

final class WebCalCertificateErrorRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	WebCalCertificateErrorRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showCertificateDialog(this.discoveryThread.activity);
	}

}
