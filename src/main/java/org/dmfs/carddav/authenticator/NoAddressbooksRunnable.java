package org.dmfs.carddav.authenticator;

/**
 * Inform the user that no ready-to-use address book was found.
 */
final class NoAddressbooksRunnable implements Runnable
{
	final DiscoveryThread owner;


	NoAddressbooksRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showServerUnsupported(this.owner.activity);
	}
}
