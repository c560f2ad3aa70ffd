/*
 * Runnable that, when run, calls AuthenticatorActivity.onUnauthorized with the activity held by
 * the given DiscoveryThread.
 */
package org.dmfs.carddav.authenticator;

final class ShowProgressRunnable implements Runnable
{
	final DiscoveryThread target;


	ShowProgressRunnable(DiscoveryThread myAction)
	{
		target = myAction;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.onUnauthorized(target.activity);
	}
}
