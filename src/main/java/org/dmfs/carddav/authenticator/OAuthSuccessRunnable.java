/*
 * Posted by OAuthDiscoveryThread after a successful check; calls onLoginSucceeded on the handler's
 * thread.
 */
package org.dmfs.carddav.authenticator;

final class OAuthSuccessRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthSuccessRunnable(OAuthDiscoveryThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.onLoginSucceeded();
	}
}
