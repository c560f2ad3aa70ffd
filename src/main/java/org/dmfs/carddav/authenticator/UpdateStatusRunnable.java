/*
 * Runnable that, when run, calls AuthenticatorActivity.showConnectionFailed with the activity held
 * by the given DiscoveryThread.
 */
package org.dmfs.carddav.authenticator;

final class UpdateStatusRunnable implements Runnable
{
	final DiscoveryThread target;


	UpdateStatusRunnable(DiscoveryThread myAction)
	{
		target = myAction;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(target.activity);
	}
}
