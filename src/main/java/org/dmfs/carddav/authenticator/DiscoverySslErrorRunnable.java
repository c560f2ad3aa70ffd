/*
 * Posted for SSL handshake failures not caused by certificate path validation; shows the
 * connection-failed message.
 */
package org.dmfs.carddav.authenticator;

final class DiscoverySslErrorRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoverySslErrorRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(task.activity);
	}
}
