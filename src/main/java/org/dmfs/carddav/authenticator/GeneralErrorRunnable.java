/*
 * Posted by the discovery thread for any otherwise unhandled exception; when run it shows the
 * connection-failed message.
 */
package org.dmfs.carddav.authenticator;

/**
 * Show a general error message.
 */
final class GeneralErrorRunnable implements Runnable
{
	final DiscoveryThread owner;


	GeneralErrorRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(this.owner.activity);
	}
}
