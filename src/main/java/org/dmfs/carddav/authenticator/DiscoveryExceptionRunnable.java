/*
 * Posted for any exception that discovery has no specific case for; shows the connection-failed
 * message.
 */
package org.dmfs.carddav.authenticator;

final class DiscoveryExceptionRunnable implements Runnable
{
	final AddressbookDiscoveryThread task;


	DiscoveryExceptionRunnable(AddressbookDiscoveryThread task)
	{
		this.task = task;
	}


	@Override
	public final void run()
	{
		AuthenticatorActivity.showConnectionFailed(task.activity);
	}
}
