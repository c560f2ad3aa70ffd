/*
 * Posted after a certificate path validation failure; opens the certificate dialog on the
 * handler's thread.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryCertificateRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryCertificateRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showCertificateDialog(task.activity);
	}
}
