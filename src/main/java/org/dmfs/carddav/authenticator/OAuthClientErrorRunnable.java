/*
 * Posted by OAuthDiscoveryThread on a ClientProtocolException; shows the I/O error on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthClientErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthClientErrorRunnable(OAuthDiscoveryThread thread)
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
