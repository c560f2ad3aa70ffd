/*
 * Posted when certificate validation failed but no certificate path was available; shows
 * connection failed instead of a certificate dialog.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryNoCertificateRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryNoCertificateRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(task.activity);
	}
}
