/*
 * Posted by the discovery thread when preset-credential verification fails; when run it shows the
 * activity's server-unsupported message.
 */
package org.dmfs.carddav.authenticator;

/**
 * Notifies the user about account creation failure.
 */
final class AccountCreationFailedRunnable implements Runnable
{
	final DiscoveryThread owner;


	AccountCreationFailedRunnable(DiscoveryThread owner)
	{
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showServerUnsupported(this.owner.activity);
	}
}
