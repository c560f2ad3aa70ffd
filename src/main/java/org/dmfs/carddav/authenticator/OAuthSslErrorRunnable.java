/*
 * Posted by OAuthDiscoveryThread on an SSLException; shows the I/O error on the handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthSslErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthSslErrorRunnable(OAuthDiscoveryThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showIoError();
	}
}
