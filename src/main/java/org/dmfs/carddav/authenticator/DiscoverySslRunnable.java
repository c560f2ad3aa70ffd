/*
 * Posted for SSL errors other than handshake failures; shows the same connection-failed message as
 * the handshake case.
 */
package org.dmfs.carddav.authenticator;

final class DiscoverySslRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoverySslRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(task.activity);
	}
}
