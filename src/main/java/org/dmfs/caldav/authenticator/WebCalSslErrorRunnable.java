/*
 * Posted by WebCalDiscoveryThread for SSL failures that are not certificate path errors; shows the
 * data-invalid message.
 */
package org.dmfs.caldav.authenticator;

final class WebCalSslErrorRunnable implements Runnable
{
	final WebCalDiscoveryThread discoveryThread;


	WebCalSslErrorRunnable(WebCalDiscoveryThread discoveryThread)
	{
		this.discoveryThread = discoveryThread;
	}


	@Override
	public final void run()
	{
		WebCalAuthenticatorActivity.showDataInvalid(this.discoveryThread.activity);
	}

}
