package org.dmfs.carddav.authenticator;

/**
 * Notifies the user about a discovery failure.
 */
final class AuthFailedRunnable implements Runnable
{
	final DiscoveryThread owner;


	AuthFailedRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showServerUnsupported(this.owner.activity);
	}
}
