/*
 * Runnable that, when run, calls AuthenticatorActivity.showCertificateDialog with the activity
 * held by the given DiscoveryThread.
 */
package org.dmfs.carddav.authenticator;

final class DismissProgressRunnable implements Runnable
{
	final DiscoveryThread target;


	DismissProgressRunnable(DiscoveryThread myAction)
	{
		target = myAction;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(target.activity);
	}
}
