/*
 * Posted by OAuthDiscoveryThread when the server is not CardDAV or lacks the feature.
 */
package org.dmfs.carddav.authenticator;

final class OAuthNoAliasRunnable implements Runnable
{
	final OAuthDiscoveryThread thread;

	OAuthNoAliasRunnable(OAuthDiscoveryThread thread)
	{
		super();
		this.thread = thread;
	}

	@Override
	public void run()
	{
		thread.activity.showServerUnsupported();
	}
}
