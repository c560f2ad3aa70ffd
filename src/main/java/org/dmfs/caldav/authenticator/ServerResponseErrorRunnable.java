/*
 * Runnable that, when run, calls WebCalAuthenticatorActivity.showCertificateDialog for the
 * discovery thread's activity.
 */
package org.dmfs.caldav.authenticator;

final class ServerResponseErrorRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	ServerResponseErrorRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showCertificateDialog(this.discoveryThread.activity);
	}

}
