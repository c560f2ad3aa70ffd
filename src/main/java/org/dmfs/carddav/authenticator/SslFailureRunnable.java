package org.dmfs.carddav.authenticator;

/**
 * Shows a general failure message after an SSL error.
 */
final class SslFailureRunnable implements Runnable
{
	final DiscoveryThread owner;


	SslFailureRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(this.owner.activity);
	}
}
