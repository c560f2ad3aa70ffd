/*
 * Posted by OAuthDiscoveryThread on a DavException; calls the activity's onUnauthorized on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthDavErrorRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthDavErrorRunnable(OAuthDiscoveryThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.onUnauthorized();
	}
}
