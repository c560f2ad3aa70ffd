/*
 * Posted by OAuthDiscoveryThread for any other exception; shows the I/O error on the handler's
 * thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthGenericErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthGenericErrorRunnable(OAuthDiscoveryThread thread)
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
